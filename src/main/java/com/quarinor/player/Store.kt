package com.quarinor.player

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import org.json.JSONArray

import java.util.UUID

/** Persistent storage backed by shared preferences. */
class Store(private val context: Context) {
    private val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    /** Stable, per-install device identity. */
    val deviceKey: String
        get() {
            val existing = prefs.getString("device_key", null)
            // Once stored, the key never changes. A blank stored value counts as absent.
            if (!existing.isNullOrBlank()) return existing
            val aid = runCatching {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()?.takeIf { it.isNotBlank() && it != KNOWN_BOGUS_ANDROID_ID }
            // A well-known shared id is ignored so devices reporting it get a random key instead.
            val key = if (aid != null) "aid-$aid" else UUID.randomUUID().toString()
            prefs.edit().putString("device_key", key).apply()
            return key
        }

    var panelCache: String?
        get() = prefs.getString("panel_cache", null)
        set(v) = prefs.edit().putString("panel_cache", v).apply()

    fun localSources(): List<Source> {
        val raw = prefs.getString("sources", null) ?: return emptyList()
        return try {
            // The list index becomes each source's position. Malformed stored JSON yields an empty
            // list instead of throwing.
            JSONArray(raw).objects().mapIndexed { i, o -> Source.fromJson(o, "local", i) }
        } catch (e: Exception) {
            emptyList()
        }
    }
    private fun save(list: List<Source>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("sources", arr.toString()).apply()
    }
    /**
     * Add or update a profile. A profile has its own identity (pid) because two
     * profiles can share credentials. Refreshing a profile updates only itself
     * and syncs its server to any other profile on the same list.
     */
    fun upsertLocal(src: Source) {
        val list = localSources().toMutableList()
        // A match needs both the same pid and the same list. When nothing matches, idx is -1 and
        // the source is appended.
        var idx = list.indexOfFirst { it.pid == src.pid && src.sameListAs(it) }
        if (idx >= 0) list[idx] = src.copy(pid = list[idx].pid) else list.add(src)
        for (i in list.indices) {
            // The updated entry is skipped. A blank server never overwrites the server of a
            // sibling profile.
            if (i == idx || !list[i].sameListAs(src)) continue
            if (!src.server.isBlank()) list[i] = list[i].copy(server = src.server)
        }
        save(list)
    }

    /** "Add profile" shortcut: store a NEW profile on the same list with a chosen name. */
    fun addProfile(base: Source, name: String): Source {
        val list = localSources().toMutableList()
        val p = name.trim()
        // The first 8 characters of a random UUID.
        val pid = UUID.randomUUID().toString().take(8)
        val n = base.copy(name = p, origin = "local", localIndex = list.size, pid = pid)
        list.add(n); save(list); return n
    }
    fun renameLocal(index: Int, name: String) {
        val list = localSources().toMutableList()
        // Out-of-range indexes and blank names are ignored.
        if (index !in list.indices || name.isBlank()) return
        list[index] = list[index].copy(name = name.trim()); save(list)
    }
    fun removeLocal(index: Int) {
        val list = localSources().toMutableList()
        if (index !in list.indices) return
        list.removeAt(index); save(list)
    }

    /** Avatar for a profile (falls back to a stable default by profile key). */
    fun avatarFor(src: Source): Int {
        val key = src.profileKey()
        return prefs.getInt("avatar:$key", Avatars.defaultFor(key))
    }

    /** Saved avatar for a profile, or null when none was chosen. */
    fun savedAvatar(src: Source): Int? {
        val key = "avatar:" + src.profileKey()
        // The contains check keeps a stored 0 distinct from "never chosen".
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }

    fun setAvatar(src: Source, index: Int) {
        prefs.edit().putInt("avatar:${src.profileKey()}", index).apply()
    }

    private companion object {
        // ANDROID_ID value shared by many devices, so it does not identify one device.
        const val KNOWN_BOGUS_ANDROID_ID = "9774d56d682e549c"
    }
}
