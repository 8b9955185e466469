package art.lazying.musia

import java.io.IOException

/**
 * API呼び出しのエラー。[IOException] として投げられる。
 *
 * @property status ステータスコード。
 * @property code   エラーコード文字列。例外メッセージにもなる。
 */
class CreatorApiError(
    val status: Int,
    val code: String,
) : IOException(code)
