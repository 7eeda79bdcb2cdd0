package com.admob.adspace.config

import android.content.Context
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.admob.adspace.core.logging.AdSpaceLog
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Serves local asset config from construction on and overlays Remote Config keys named
 * ads_global_{param} or ads_{space}_{param} once initialize() finishes.
 */
class ConfigManagerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val eventBus: EventBus,
    private val remoteConfig: FirebaseRemoteConfig?
) : ConfigManager {

    /**
     * Read without the mutex by getInitState and awaitInit, so writes must be visible across
     * threads.
     */
    @Volatile
    private var initState: ConfigManager.InitState = ConfigManager.InitState.NOT_INITIALIZED
    private val initMutex: Mutex = Mutex()
    /**
     * Completes once, either on full readiness or with the failure that aborted initialization.
     */
    private val initDeferred = CompletableDeferred<Unit>()

    private val localConfig = loadLocalConfig()
    /**
     * Replaced as a whole by mergeConfigs() on a background thread, so readers on other threads
     * see either the local or the merged spaces, never a half-built map.
     */
    @Volatile
    private var mergedConfigs = mutableMapOf<String, AdSpaceConfig>()
    private var globalConfig: GlobalConfig = GlobalConfig()

    /**
     * Checked once at construction, so a FirebaseApp created after this manager is not seen.
     */
    private val firebaseAvailable = isFirebaseAvailable()

    // Cache for filtered remote keys (ads_ prefixed only) for performance
    private var cachedRemoteKeys: Set<String> = emptySet()
    private var cachedRemoteValues: Map<String, FirebaseRemoteConfigValue> = emptyMap()

    /**
     * Property initializers above run before this block, so localConfig is already loaded here.
     */
    init {
        // Constructor khởi tạo ngay với local config để getSpaceConfig() trả về ngay
        // trong context sync (vd: onCreate) mà không cần await initialize() hoàn tất.
        initState = ConfigManager.InitState.LOCAL_READY
        AdSpaceLog.d("ConfigManager: Local config loaded in constructor, ${localConfig.spaces.size} spaces available")

        localConfig.spaces.forEach { space ->
            mergedConfigs[space.space] = space
        }
        AdSpaceLog.d("ConfigManager: Pre-populated merged configs with local config, ${mergedConfigs.size} spaces ready")

    }

    override suspend fun initialize() {
        initMutex.withLock {
            // The lock only guards this check-and-set; the fetch and merge run outside it. The
            // constructor has already moved the state past NOT_INITIALIZED.
            if (initState == ConfigManager.InitState.INITIALIZING ||
                initState == ConfigManager.InitState.FULLY_READY
            ) {
                AdSpaceLog.w("ConfigManager: Already initialized or initializing, current state: $initState")
                // This return is non-local and leaves initialize(), so a second caller returns at
                // once instead of waiting for the first fetch.
                return
            }
            initState = ConfigManager.InitState.INITIALIZING
            AdSpaceLog.d("ConfigManager: Starting remote configuration fetch")
        }

        try {
            // Attempt remote config fetch only if Firebase is available
            if (!firebaseAvailable || remoteConfig == null) {
                if (!firebaseAvailable) {
                    AdSpaceLog.w("ConfigManager: Firebase App not initialized - check if Firebase is properly set up in your Application class")
                    AdSpaceLog.w("ConfigManager: Ensure FirebaseApp.getInstance() is called before AdSpaceSDK initialization")
                } else if (remoteConfig == null) {
                    AdSpaceLog.w("ConfigManager: Firebase Remote Config instance is null - dependency injection issue")
                    AdSpaceLog.w("ConfigManager: This may indicate a problem with Firebase module configuration")
                } else {
                    AdSpaceLog.w("ConfigManager: Firebase not available, using local config only")
                }
                eventBus.emit(AdEvent.ConfigError(
                    errorMessage = "Firebase Remote Config unavailable - using local configuration only"
                ))
                // No exceptions thrown - continue with local config
            } else {
                try {
                    AdSpaceLog.d("ConfigManager: Firebase Remote Config available, attempting to fetch remote configuration")
                    fetchRemoteConfig()
                    AdSpaceLog.d("ConfigManager: Remote configuration fetched successfully")
                } catch (e: Exception) {
                    AdSpaceLog.e(e, "ConfigManager: Failed to fetch remote configuration, falling back to local config only")
                    eventBus.emit(AdEvent.ConfigError(
                        errorMessage = "Remote config initialization failed: ${e.message ?: "Unknown error"}"
                    ))
                    // Continue with local config
                }
            }

            // Merge configs (either remote or empty remote + local fallback)
            try {
                AdSpaceLog.d("ConfigManager: Merging local and remote configurations")
                // Runs even without Firebase; with empty caches every space resolves to its local
                // values.
                mergeConfigs()
                AdSpaceLog.d("ConfigManager: Configuration merge completed successfully with ${mergedConfigs.size} spaces")
            } catch (e: Exception) {
                AdSpaceLog.e(e, "ConfigManager: Failed to merge configurations")
                eventBus.emit(AdEvent.ConfigError(
                    errorMessage = "Configuration merge failed: ${e.message ?: "Unknown error"}"
                ))
                // This is a critical error - re-throw
                throw e
            }

            // The state is set before completing the deferred, so a resumed awaiter already sees
            // FULLY_READY.
            initState = ConfigManager.InitState.FULLY_READY
            initDeferred.complete(Unit)
            AdSpaceLog.i("ConfigManager: Initialization completed - ${mergedConfigs.size} ad spaces configured")
        } catch (e: Exception) {
            // After a failed merge the state stays INITIALIZING, so later initialize() calls
            // return early and awaitInit() waits on this failed result and returns false.
            initDeferred.completeExceptionally(e)
            throw e
        }
    }

    override fun getInitState(): ConfigManager.InitState {
        return initState
    }

    override suspend fun awaitInit(timeoutMs: Long): Boolean {
        // Nếu đã sẵn sàng (local hoặc full), trả về ngay không cần chờ
        if (initState == ConfigManager.InitState.FULLY_READY || initState == ConfigManager.InitState.LOCAL_READY) {
            return true
        }
        return try {
            // A timeout and an exceptional completion both land in the catch below and yield
            // false.
            withTimeout(timeoutMs) { initDeferred.await() }
            true
        } catch (e: Exception) {
            AdSpaceLog.w(e, "ConfigManager: Await init timeout after ${timeoutMs}ms")
            false
        }
    }

    private fun isFirebaseAvailable(): Boolean {
        return try {
            // Check if FirebaseApp exists and is properly initialized
            FirebaseApp.getInstance()
            true
        } catch (e: IllegalStateException) {
            // FirebaseApp not initialized
            false
        }
    }

    private fun loadLocalConfig(): AdConfig {
        AdSpaceLog.d("ConfigManager: Loading local config from assets")
        return try {
            // Any read or parse failure gives an empty config, which leaves the manager with zero
            // spaces.
            val json = context.assets.open("ad_config.json")
                .bufferedReader()
                .use { it.readText() }
            val config = moshi.adapter(AdConfig::class.java).fromJson(json)
            if (config != null) {
                AdSpaceLog.d("ConfigManager: Loaded ${config.spaces.size} spaces from local config")
            } else {
                AdSpaceLog.w("ConfigManager: Local config is null, using empty config")
            }
            config ?: AdConfig(emptyList())
        } catch (e: Exception) {
            AdSpaceLog.e(e, "ConfigManager: Failed to load local config")
            AdConfig(emptyList())
        }
    }

    private suspend fun fetchRemoteConfig() {
        AdSpaceLog.d("ConfigManager: Fetching remote config")
        try {
            setDefaultsFromLocalConfig()

            remoteConfig?.fetchAndActivate()?.await()

            // Cache filtered keys & values once after fetch
            cacheRemoteKeysAndValues()

            // Parse global remote config
            globalConfig = parseGlobalRemoteConfig()

            AdSpaceLog.d("ConfigManager: Remote config fetched. Global enabled=${globalConfig.enable}, CMP auto=${globalConfig.cmpAuto}")
        } catch (e: Exception) {
            AdSpaceLog.e(e, "ConfigManager: Failed to fetch remote config, using defaults")
            eventBus.emit(AdEvent.ConfigError(
                errorMessage = "Remote config fetch failed: ${e.message}"
            ))
            // Use default global config if remote fetch fails
            globalConfig = GlobalConfig()
        }
    }

    private fun setDefaultsFromLocalConfig() {
        val defaults = mutableMapOf<String, Any>()
        val defaultGlobalMinIntervalMs = getSdkDefaultMinIntervalMs()

        // Global defaults
        defaults[globalRemoteKey("enable")] = true
        defaults[globalRemoteKey("cmp_auto")] = true
        defaults[globalRemoteKey("min_interval")] = defaultGlobalMinIntervalMs

        // Space defaults from local config
        localConfig.spaces.forEach { space ->
            defaults[spaceRemoteKey(space.space, "enable")] = space.enable
            // Space intervals are passed through unscaled, unlike the global default above, which
            // is in milliseconds.
            defaults[spaceRemoteKey(space.space, "min_interval")] = space.minInterval
            // Joined with '|' to match the pipe format parseAdIds reads.
            defaults[spaceRemoteKey(space.space, "admob_id")] = space.ids.joinToString("|")
        }

        remoteConfig?.setDefaultsAsync(defaults)
        AdSpaceLog.d("ConfigManager: Set ${defaults.size} default values from local config")
    }

    private fun getSdkDefaultMinIntervalMs(): Long {
        // Converts seconds to milliseconds and clamps negatives to 0, for example 30 becomes
        // 30_000 and -5 becomes 0.
        return AdSpaceSDK.minInterval.coerceAtLeast(0L) * 1_000L
    }

    /**
     * Thu thập TẤT CẢ keys bắt đầu bằng prefix mà KHÔNG cần cập nhật khi SDK thêm config mới.
     * Lọc để chỉ giữ các key do remote config cung cấp
     * getKeysByPrefix() trả về tất cả keys từ mọi nguồn (REMOTE, DEFAULT, STATIC).
     * getValue().getSource() giúp ta chỉ lấy keys do Firebase cloud trả về,
     * bỏ qua keys từ defaults local (khi setDefaultsAsync).
     * Cập nhật cache sau khi fetch để tránh lặp lại.
     */
    private fun cacheRemoteKeysAndValues() {
        val config = remoteConfig ?: return
        val allKeys = config.getKeysByPrefix(REMOTE_CONFIG_PREFIX)
        AdSpaceLog.d("ConfigManager: Found ${allKeys.size} keys with '$REMOTE_CONFIG_PREFIX' prefix")

        // Only keys whose source is the fetched cloud value are kept, so the defaults from
        // setDefaultsFromLocalConfig never count as remote overrides.
        val filteredKeys: Set<String> = allKeys
            .filter { key ->
                config.getValue(key).source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
            }
            .toSet()
        val filteredValues: Map<String, FirebaseRemoteConfigValue> = filteredKeys.associateWith { config.getValue(it) }

        cachedRemoteKeys = filteredKeys
        cachedRemoteValues = filteredValues
        AdSpaceLog.d("ConfigManager: Cached ${filteredKeys.size} remote keys (filtered from ${allKeys.size} total)")
    }

    private fun hasRemoteKey(key: String): Boolean {
        return key in cachedRemoteKeys
    }

    private fun getRemoteValue(key: String): FirebaseRemoteConfigValue? {
        return cachedRemoteValues[key]
    }

    private fun getRemoteKeysForSpace(spaceName: String): Set<String> {
        val prefix = "$REMOTE_CONFIG_PREFIX${sanitizeRemoteConfigSegment(spaceName)}_"
        // The prefix ends in '_' so it only matches keys whose segment starts with the sanitized
        // space name.
        return cachedRemoteKeys.filterTo(mutableSetOf()) { key -> key.startsWith(prefix) }
    }

    private fun parseGlobalRemoteConfig(): GlobalConfig {
        return GlobalConfig(
            enable = getRemoteBoolean(globalRemoteKey("enable"), true),
            cmpAuto = getRemoteBoolean(globalRemoteKey("cmp_auto"), true),
            minInterval = getRemoteLong(globalRemoteKey("min_interval"), getSdkDefaultMinIntervalMs())
        )
    }

    private fun getRemoteBoolean(key: String, defaultValue: Boolean): Boolean {
        return if (hasRemoteKey(key)) {
            getRemoteValue(key)?.asBoolean() ?: defaultValue
        } else {
            defaultValue
        }
    }

    private fun getRemoteLong(key: String, defaultValue: Long): Long {
        return if (hasRemoteKey(key)) {
            getRemoteValue(key)?.asLong() ?: defaultValue
        } else {
            defaultValue
        }
    }

    private fun getRemoteString(key: String): String? {
        return if (hasRemoteKey(key)) {
            getRemoteValue(key)?.asString()
        } else {
            null
        }
    }

    /**
     * Parse remote config cho space theo cơ chế tự động.
     * Chỉ đọc keys thực sự có trong remote config cho space này.
     */
    private fun parseRemoteSpaceConfig(spaceName: String, localSpace: AdSpaceConfig): AdSpaceConfig? {
        // Quick check: does remote config have any keys for this space?
        val spaceKeys = getRemoteKeysForSpace(spaceName)
        if (spaceKeys.isEmpty()) {
            AdSpaceLog.d("ConfigManager: No remote config for space: $spaceName")
            return null
        }

        // Required fields for ad config - use direct key names
        val enableKey = spaceRemoteKey(spaceName, "enable")
        val minIntervalKey = spaceRemoteKey(spaceName, "min_interval")
        val adIdKey = spaceRemoteKey(spaceName, "admob_id")

        return try {
            // asBoolean and asLong throw on values they cannot convert; the catch then returns
            // null and the whole space keeps its local values.
            val enable: Boolean? = if (spaceKeys.contains(enableKey)) cachedRemoteValues[enableKey]?.asBoolean() else null
            val minInterval: Long? = if (spaceKeys.contains(minIntervalKey)) cachedRemoteValues[minIntervalKey]?.asLong() else null
            val idsStr: String? = if (spaceKeys.contains(adIdKey)) cachedRemoteValues[adIdKey]?.asString() else null

            // Parse ad unit IDs (pipe-separated or JSON array)
            val ids = idsStr?.let { parseAdIds(it, spaceName) }

            // A field without its remote key keeps the local value, so one remote key for a space
            // changes only that field.
            AdSpaceConfig(
                space = spaceName,
                adsType = "", // Placeholder - will be filled from local config
                ids = ids ?: localSpace.ids,
                enable = enable ?: localSpace.enable, // Local value if not set remotely
                minInterval = minInterval ?: localSpace.minInterval // Local value if not set remotely
            )
        } catch (e: Exception) {
            AdSpaceLog.e(e, "ConfigManager: Failed to parse remote config for space: $spaceName")
            null
        }
    }

    /**
     * Parse ad unit IDs from string (supports both pipe-separated and JSON array formats)
     */
    private fun parseAdIds(idsStr: String, spaceName: String): List<String> {
        // A value with '|' or not starting with '[' is split on '|', so a single plain ID is a
        // one-element list; blank pieces, such as after a trailing pipe, are filtered out.
        return if (idsStr.contains("|") || !idsStr.trimStart().startsWith("[")) {
            // Pipe-separated format: "id1|id2|id3"
            idsStr.split("|").filter { it.isNotBlank() }
        } else {
            // JSON array format: ["id1", "id2", "id3"]
            try {
                val type = Types.newParameterizedType(List::class.java, String::class.java)
                val adapter = moshi.adapter<List<String>>(type)
                adapter.fromJson(idsStr) ?: emptyList()
            } catch (e: Exception) {
                AdSpaceLog.e(e, "ConfigManager: Failed to parse JSON array for IDs in space: $spaceName")
                emptyList()
            }
        }
    }

    private fun sanitizeRemoteConfigSegment(raw: String): String {
        // Any character outside letters, digits and '_' becomes '_', for example "my-space"
        // becomes "my_space", so "a-b" and "a.b" map to the same key.
        val sanitized = raw.replace(REMOTE_CONFIG_SEGMENT_REGEX, "_")
        if (sanitized != raw) {
            AdSpaceLog.w("ConfigManager: Remote Config key segment '$raw' normalized to '$sanitized'")
        }
        return sanitized
    }

    private fun globalRemoteKey(name: String): String {
        return "${REMOTE_CONFIG_PREFIX}global_${sanitizeRemoteConfigSegment(name)}"
    }

    private fun spaceRemoteKey(space: String, name: String): String {
        return "${REMOTE_CONFIG_PREFIX}${sanitizeRemoteConfigSegment(space)}_${sanitizeRemoteConfigSegment(name)}"
    }

    /**
     * Merge configs theo cơ chế tự động.
     * Dùng giá trị remote khi remote config có keys cho space này.
     */
    private fun mergeConfigs() {
        AdSpaceLog.d("ConfigManager: Merging local and remote configs")
        // Only spaces from the local file are written back, so a space that exists only in Remote
        // Config never appears. The new map is built aside and swapped in at the end.
        val configs = mutableMapOf<String, AdSpaceConfig>()

        localConfig.spaces.forEach { localSpace ->
            val remoteSpace = parseRemoteSpaceConfig(localSpace.space, localSpace)

            // Merge strategy:
            // 1. Start with local config (full structure + defaults)
            // 2. Override enable, ids and minInterval when remote config exists for the space
            val merged = localSpace.copy(
                enable = remoteSpace?.enable ?: localSpace.enable,
                ids = remoteSpace?.ids ?: localSpace.ids,
                minInterval = remoteSpace?.minInterval ?: localSpace.minInterval
            )

            configs[localSpace.space] = merged
            AdSpaceLog.d("ConfigManager: Merged config for ${localSpace.space}: enable=${merged.enable}, ids=${merged.ids.size}, minInterval=${merged.minInterval}")
        }
        mergedConfigs = configs
    }

    override fun getSpaceConfig(spaceName: String): AdSpaceConfig? {
        return mergedConfigs[spaceName]
    }

    override fun getAllSpaceConfigs(): List<AdSpaceConfig> {
        // Returns a copy, so later merges do not change a list already handed out.
        return mergedConfigs.values.toList()
    }

    override fun isGlobalEnabled(): Boolean {
        return globalConfig.enable
    }

    override fun getTestDevices(): List<String> {
        return AdSpaceSDK.getTestDevices()
    }

    override fun shouldAutoCMP(): Boolean {
        return globalConfig.cmpAuto
    }

    override fun getGlobalMinInterval(): Long {
        return globalConfig.minInterval
    }

    override fun isSpaceEnabled(spaceName: String): Boolean {
        // An unknown space reads as disabled, with no IDs and a zero interval below.
        return mergedConfigs[spaceName]?.enable ?: false
    }

    override fun getAdUnitIds(spaceName: String): List<String> {
        return mergedConfigs[spaceName]?.ids ?: emptyList()
    }

    override fun getMinInterval(spaceName: String): Long {
        return mergedConfigs[spaceName]?.minInterval ?: 0L
    }

    override fun hasSpace(spaceName: String): Boolean {
        return mergedConfigs.containsKey(spaceName)
    }

    override fun getContext(): Context = context

    private companion object {
        /** Tất cả Remote Config key cho SDK phải bắt đầu bằng prefix này.
         *  Dashboard chỉ cần add key mới theo format: ads_global_{param} hoặc ads_{space}_{param}
         *  Status consts: enable, cmp_auto, admob_id, min_interval */
        const val REMOTE_CONFIG_PREFIX = "ads_"
        /**
         * Matches every character not allowed in a key segment.
         */
        val REMOTE_CONFIG_SEGMENT_REGEX = Regex("[^A-Za-z0-9_]")
    }
}
