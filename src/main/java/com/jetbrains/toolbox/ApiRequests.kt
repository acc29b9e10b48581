package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** The calls the GUI makes through the bridge, one for each job it triggers. */
enum class ApiMethod {
    State, CheckUpdates, Install, Update, UpdateAll, Rollback, SwitchToAvailable, Uninstall, RemoveTool, Launch, StopAll,
    UpdateSettings, ReplaceSettings, UpdateChannelSettings, Rename, SetAutoUpdate, UpdateGlobalSettings, Settings,
    OpenProject, Login, Activate, RefreshLogin, Logout, HandleUrl, HandleRequest, SelfUpdateState, SelfUpdate,
    SaveSettings, TrustCertificate,
    ScanProjects,
    CleanUp, DiskUsage, SetInstallLocation,
    StartLogin,
}

/** One API call: the method and its arguments, as the GUI sends them in `{"method": ..., "params": {...}}`. */
class ApiRequest(val method: ApiMethod, val params: ObjectNode) {
    fun node(name: String): ObjectNode = params.get(name).asObject()
    fun text(name: String): String = params.get(name).getString()
    fun flag(name: String): Boolean = params.get(name).getBoolean()

    /** A member the call can't do without: when it is missing the call fails, and the bridge answers with an error. */
    fun required(name: String): ObjectNode = params.get(name) as? ObjectNode ?: throw IllegalArgumentException("$method needs $name")
}

object ApiRequests {
    /** Reads an API call; an unknown method fails, and the bridge answers it with an error reply. */
    fun parse(request: JsonNode): ApiRequest =
        ApiRequest(ApiMethod.valueOf(request.get("method").getString()), request.get("params").asObject())
}
