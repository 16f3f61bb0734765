/*
 * Builds home rails from local movie and series lists in a fixed order. Each kind has its own used
 * set, so a later rail skips items already shown by an earlier rail of the same kind. Rails that
 * end up empty are dropped.
 */
package com.quarinor.player

// Prateleiras da Home, 100% locais.
object HomeRails {
    private const val POOL = 300
    private const val RAIL = 24
    private const val TOP = 10

    fun build(movies: List<Item>, series: List<Item>): List<Rail> {
        // Membership uses Item's equals and hashCode.
        val usedM = HashSet<Item>()
        val usedS = HashSet<Item>()
        val out = mutableListOf<Rail>()

        // Top N = entre os POOL mais recentes, os de maior score;
        // com scores iguais, mantém a ordem por data.
        fun topOf(list: List<Item>, used: MutableSet<Item>) =
            list.sortedByDescending { it.added }.take(POOL)
                .sortedByDescending { it.score }
                .filter { it !in used }.take(TOP).also { used.addAll(it) }

        // Takes the 24 newest items that are not in the Top 10. For example, if 3 of the 24 newest
        // are already in the Top 10, the next 3 by date take their places.
        fun newestOf(list: List<Item>, used: MutableSet<Item>) =
            list.sortedByDescending { it.added }
                .filter { it !in used }.take(RAIL).also { used.addAll(it) }

        // Items with a score of 0 or less never appear in this rail.
        fun bestOf(list: List<Item>, used: MutableSet<Item>) =
            list.asSequence().filter { it.score > 0 }
                .sortedByDescending { it.score }
                .filter { it !in used }.take(RAIL).toList()
                .also { used.addAll(it) }

        fun add(title: String, list: List<Item>, tag: Boolean = false) {
            if (list.isNotEmpty()) out.add(Rail(title, "home:$title", list.toList(), ranked = tag))
        }

        // Top 10 primeiro, depois o resto
        add("Top 10 filmes hoje", topOf(movies, usedM), true)
        add("Top 10 séries hoje", topOf(series, usedS), true)
        add("Lançamentos", newestOf(movies, usedM))
        add("Séries com episódios novos", newestOf(series, usedS))
        add("Filmes mais bem avaliados", bestOf(movies, usedM))
        add("Séries mais bem avaliadas", bestOf(series, usedS))
        return out
    }

    // Catálogo M3U → prateleiras estáticas
    fun buildM3u(movies: List<Item>, live: List<Item>): List<Rail> {
        // With no movies, no rails are returned, even if there are channels.
        if (movies.isEmpty()) return emptyList()
        val out = mutableListOf(Rail("Filmes em destaque", "home:m", movies.take(RAIL)))
        if (live.isNotEmpty()) out.add(Rail("Canais", "home:l", live.take(RAIL)))
        return out
    }
}
