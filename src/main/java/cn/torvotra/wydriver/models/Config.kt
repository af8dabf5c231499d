package cn.torvotra.wydriver.models

/** Server setting kept as JSON under MMKV "config"; the defaults apply when nothing is stored. */
data class Config(var socketIp: String = "localhost", var baseUrl: String = "http://localhost:8080/", var port: Int = 8081)
