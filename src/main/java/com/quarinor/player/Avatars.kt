package com.quarinor.player

/**
 * Pool de avatares de perfil: 12 PNGs locais no app, também buscados no
 * painel em <painel>/avatars/av01.png .. av12.png.
 */
object Avatars {

    /** Quantidade de avatares no pool. */
    const val COUNT = 12

    private val ids = intArrayOf(
        R.drawable.av_01, R.drawable.av_02, R.drawable.av_03, R.drawable.av_04,
        R.drawable.av_05, R.drawable.av_06, R.drawable.av_07, R.drawable.av_08,
        R.drawable.av_09, R.drawable.av_10, R.drawable.av_11, R.drawable.av_12
    )

    /**
     * floorMod keeps any index, negatives included, within 0..11; for example -1 gives 11 and 13
     * gives 1.
     */
    fun res(index: Int): Int = ids[Math.floorMod(index, COUNT)]

    /**
     * File numbers are 1-based and zero-padded: index 0 gives av01.png.
     */
    fun url(index: Int): String =
        "${AppConfig.PANEL_URL}/avatars/av%02d.png".format(Math.floorMod(index, COUNT) + 1)

    /** Avatar padrão derivado da chave informada. */
    fun defaultFor(key: String): Int = Math.floorMod(key.hashCode(), COUNT)
}
