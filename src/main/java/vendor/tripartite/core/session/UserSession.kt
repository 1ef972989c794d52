package vendor.tripartite.core.session

/** The player the attribution module last saw log in or register (Umeng reports carry it). */
object UserSession {
    /**
     * Empty until a login or register is seen; reports made before then carry an empty id.
     */
    var userId: String = ""
}
