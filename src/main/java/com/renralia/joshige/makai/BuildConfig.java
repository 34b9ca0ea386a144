package com.renralia.joshige.makai;

//------------------------------------------------------------------------------
/**-@~jp
 * @brief アプリ設定値創成用クラス
 */
//------------------------------------------------------------------------------
public final class  BuildConfig
{
    /**-@~jp
     * @brief デバッグ用フラグ
     */
    public static final boolean DEBUG = false;

    /**-@~jp
     * @brief アプリケーションの識別ID
     */
    public static final String  APPLICATION_ID = "com.renralia.joshige.makai";

    /**-@~jp
     * @brief ビルドタイプ
     */
    public static final String  BUILD_TYPE = "release";

    /**-@~jp
     * @brief フレーバー
     */
    public static final String  FLAVOR = "store";

    /**-@~jp
     * @brief アプリバージョンコード
     */
    public static final int     VERSION_CODE = 3;

    /**-@~jp
     * @brief アプリバージョン名
     */
    public static final String  VERSION_NAME = "1.0.0";
}
