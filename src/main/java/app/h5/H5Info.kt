package app.h5

/** Version of the H5 page a request comes from (sent as the h5VersionCode / h5Version headers). */
class H5Info(val versionCode: Long, val versionName: String)
