package hu.rallazo.gormatrix1

/**
 * One map of the server's JSON, as Gson reads it in ItemListActivity.parseJSON.
 */
data class MatrixMapJS(
    val name: String?,
    val details: String?,
    val path: String?,
    val map: String?,
    val date: String?,
    val hardness: Int?
)

/**
 * The whole JSON at api_url: the version info and the list of maps.
 */
data class VersionResultJS(val versionInfo: VersionInfo, val matrixmaps: List<MatrixMapJS>?) {
    data class VersionInfo(val version_code: String)
}
