/*
 * Declares an empty class with a no-argument constructor and no members.
 */
package com.quarinor.player

class `Item$$ExternalSyntheticBackport0` constructor()
