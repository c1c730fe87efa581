package net.almenex.renderer

/** Why a creative could not be rendered. */
class MNetAdError(val code: Code, val message: String?) {
    enum class Code { RENDER_ERROR }
}
