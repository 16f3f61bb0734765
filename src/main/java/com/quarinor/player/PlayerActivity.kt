package com.quarinor.player

import androidx.activity.ComponentActivity

/**
 * User-Agent value that identifies the player as VLC.
 */
private const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

/**
 * Player com:
 *  - OSD com o EPG do item atual.
 *  - Guia lateral da playlist inteira (categorias | canais), com busca de canais.
 */
class PlayerActivity : ComponentActivity() {
}
