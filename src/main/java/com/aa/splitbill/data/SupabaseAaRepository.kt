/*
 * Implements the room repository against a Supabase backend. Changes go through Postgres RPC calls
 * over HttpURLConnection, and most of them then rebuild a whole RoomSnapshot by reading the room,
 * members, bills, participants, final settlements and latest archive through REST queries. Every
 * request first gets an access token from ensureSession, which keeps the session in private
 * SharedPreferences and either refreshes it or replaces it with an anonymous sign-in when it nears
 * expiry. A 401 marks the stored session expired and retries once. Live updates come from a
 * separate Supabase client used only for Realtime, which is given the same stored tokens before it
 * subscribes.
 */
package com.aa.splitbill.data

import android.content.Context

import com.aa.splitbill.domain.model.AaRoom
import com.aa.splitbill.domain.model.ArchiveRecord
import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.BillParticipant
import com.aa.splitbill.domain.model.Member
import com.aa.splitbill.domain.model.MemberStatus
import com.aa.splitbill.domain.model.RoomStatus
import com.aa.splitbill.domain.model.SettlementTransfer

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Two auth paths live here: the hand-built HTTP calls, which use the prefs-backed session, and
 * realtimeClient, which only knows a session once observeRoomChanges imports one.
 */
class SupabaseAaRepository(
    context: Context,
    private val config: SupabaseConfig,
) : AaRepository {
    /**
     * Holds the access token, the refresh token and the expiry in epoch seconds under the Key*
     * names; it is shared by readSession, saveSession and expireSession.
     */
    private val prefs = context.getSharedPreferences(SessionPrefsName, Context.MODE_PRIVATE)
    private val realtimeClient: SupabaseClient = createSupabaseClient(
        supabaseUrl = config.normalizedUrl,
        supabaseKey = config.anonKey,
    ) {
        // Auto refresh and loading from storage are off, so the realtime client never manages a
        // session of its own and prefs stays the single session store.
        install(Auth) {
            alwaysAutoRefresh = false
            autoLoadFromStorage = false
        }
        install(Realtime)
    }

    /**
     * The RPC response must contain room.id; if it is missing, getJSONObject or getString throws
     * before any reload happens.
     */
    override suspend fun createRoom(roomName: String, ownerNickname: String): RoomSnapshot {
        val created = rpcObject(
            "create_room",
            jsonObject(
                "room_name" to roomName,
                "owner_nickname" to ownerNickname,
            ),
        )
        return fetchRoomHome(created.getJSONObject("room").getString("id"))
    }

    /**
     * Only the preview RPC is called, so no room data is read here; an absent or null expiry
     * becomes null.
     */
    override suspend fun previewRoomByInvite(inviteCode: String): RoomInvitePreview {
        val result = rpcObject(
            "preview_room_by_invite",
            jsonObject("invite_code" to inviteCode),
        )
        val room = result.getJSONObject("room")

        return RoomInvitePreview(
            roomName = room.getString("name"),
            memberCount = room.getInt("member_count"),
            inviteCode = room.getString("invite_code"),
            inviteCodeExpiresAt = nullableString(room, "invite_code_expires_at"),
        )
    }

    override suspend fun joinRoom(inviteCode: String, nickname: String): RoomSnapshot {
        val joined = rpcObject(
            "join_room",
            jsonObject(
                "invite_code" to inviteCode,
                "nickname" to nickname,
            ),
        )
        return fetchRoomHome(joined.getJSONObject("room").getString("id"))
    }

    /**
     * Returns the same full snapshot as fetchRoomHome; the current member is resolved inside it
     * through the get_my_member RPC.
     */
    override suspend fun getMyMember(roomId: String): RoomSnapshot {
        return fetchRoomHome(roomId)
    }

    /**
     * Sends seven separate requests in sequence: room, current member, members, bills,
     * participants, settlements and archive. The snapshot is therefore put together from reads
     * made one after another, not from one transaction.
     */
    override suspend fun fetchRoomHome(roomId: String): RoomSnapshot {
        // getSingle raises an IllegalStateException whose message is AA_ROOM_NOT_FOUND when the
        // query returns no row.
        val room = toRoom(
            getSingle(
                restPath(
                    "rooms",
                    "select" to "id,name,invite_code,invite_code_expires_at,owner_member_id,status,created_at,archived_at",
                    "id" to "eq.$roomId",
                    "limit" to "1",
                ),
                "AA_ROOM_NOT_FOUND",
            ),
        )
        // The member comes from an RPC, not a table filter, so the server decides which member
        // belongs to the caller's token.
        val currentMember = toMember(
            rpcObject("get_my_member", jsonObject("room_id" to roomId))
                .getJSONObject("member"),
        )
        val members = getArray(
            restPath(
                "room_members_view",
                "select" to "id,room_id,nickname,avatar_color,is_owner,status,joined_at,left_at",
                "room_id" to "eq.$roomId",
                "order" to "joined_at.asc",
            ),
        ).toList { toMember(it) }
        // is.null keeps soft-deleted bills out; the newest bills come first.
        val bills = getArray(
            restPath(
                "room_bills_view",
                "select" to "id,room_id,title,amount_cents,payer_member_id,created_by_member_id,created_at,updated_at,deleted_at",
                "room_id" to "eq.$roomId",
                "deleted_at" to "is.null",
                "order" to "created_at.desc",
            ),
        ).toList { toBill(it) }
        // Participants for all of the room's bills come from one unordered query, so each bill's
        // shares have to be matched by billId.
        val participants = getArray(
            restPath(
                "room_bill_participants_view",
                "select" to "id,room_id,bill_id,member_id,share_cents,created_at",
                "room_id" to "eq.$roomId",
            ),
        ).toList { toBillParticipant(it) }
        // Only final settlement transfers are read, with the largest amount first.
        val settlements = getArray(
            restPath(
                "room_settlements_view",
                "select" to "id,room_id,from_member_id,to_member_id,amount_cents,status,created_at",
                "room_id" to "eq.$roomId",
                "status" to "eq.final",
                "order" to "amount_cents.desc",
            ),
        ).toList { toSettlementTransfer(it) }
        val archive = fetchArchive(roomId)

        return RoomSnapshot(
            room = room,
            currentMember = currentMember,
            members = members,
            bills = bills,
            participants = participants,
            settlements = settlements,
            archive = archive,
        )
    }

    /**
     * Performs no write and only reloads the snapshot.
     */
    override suspend fun simulateMembersJoined(roomId: String): RoomSnapshot {
        return fetchRoomHome(roomId)
    }

    /**
     * Emits only Unit per change event, with no payload, so collectors re-read the room
     * themselves. Each collection builds its own channel, and the nanoTime suffix keeps channel
     * names apart for concurrent collectors of the same room.
     */
    override fun observeRoomChanges(roomId: String): Flow<Unit> = channelFlow {
        // ensureSession may make blocking HTTP calls and holds the instance monitor, so it runs on
        // the IO dispatcher.
        val session = withContext(Dispatchers.IO) { ensureSession() }
        // Gives the stored tokens to the realtime client so the channel is authorized as the same
        // user as the REST calls.
        realtimeClient.auth.importAuthToken(session.accessToken, session.refreshToken, false, false)

        val channelName = "aa-room-$roomId-${System.nanoTime()}"
        val channel = realtimeClient.channel(channelName)
        // The rooms row is matched by id; every other table is matched by room_id.
        val roomFlow = channel.postgresChangeFlow<PostgresAction>(schema = PublicSchema) {
            table = RoomsTable
            filter("id", FilterOperator.EQ, roomId)
        }
        val scopedFlows = RealtimeRoomScopedTables.map { table ->
            channel.postgresChangeFlow<PostgresAction>(schema = PublicSchema) {
                this.table = table
                filter("room_id", FilterOperator.EQ, roomId)
            }
        }

        // The change flows are created and launched before subscribe, so their filters are part of
        // the subscription and events that arrive right after it are collected.
        val job = merge(roomFlow, *scopedFlows.toTypedArray())
            .map { Unit }
            .onEach { send(it) }
            .launchIn(this)

        // Suspends until the server confirms the subscription.
        channel.subscribe(blockUntilSubscribed = true)

        // Runs when the collector cancels or the flow closes.
        awaitClose {
            job.cancel()
            // The awaitClose block cannot suspend, so the suspend removeChannel is launched.
            // NonCancellable lets it run although this producer scope is being cancelled. Its
            // failures are ignored.
            launch(NonCancellable) { runCatching { realtimeClient.realtime.removeChannel(channel) } }
        }
    }

    override suspend fun refreshInviteCode(roomId: String): RoomSnapshot {
        rpcObject("refresh_invite_code", jsonObject("room_id" to roomId))
        return fetchRoomHome(roomId)
    }

    override suspend fun createBill(
        roomId: String,
        title: String?,
        amountCents: Long,
        payerMemberId: String,
        participantMemberIds: List<String>,
    ): RoomSnapshot {
        // A null title goes through jsonObject as an explicit JSON null, and the participant ids
        // go as a JSON array.
        rpcObject(
            "create_bill",
            jsonObject(
                "room_id" to roomId,
                "title" to title,
                "amount_cents" to amountCents,
                "payer_member_id" to payerMemberId,
                "participant_member_ids" to JSONArray(participantMemberIds),
            ),
        )
        return fetchRoomHome(roomId)
    }

    override suspend fun deleteBill(billId: String): RoomSnapshot {
        // The caller supplies only a bill id, so the room to reload is read from the bill in the
        // RPC response.
        val deleted = rpcObject("delete_bill", jsonObject("bill_id" to billId))
        return fetchRoomHome(deleted.getJSONObject("bill").getString("room_id"))
    }

    override suspend fun removeMember(roomId: String, memberId: String): RoomSnapshot {
        rpcObject(
            "remove_member",
            jsonObject(
                "room_id" to roomId,
                "member_id" to memberId,
            ),
        )
        return fetchRoomHome(roomId)
    }

    /**
     * Returns no snapshot, because after leaving the caller may no longer read the room.
     */
    override suspend fun leaveRoom(roomId: String) {
        rpcObject("leave_room", jsonObject("room_id" to roomId))
    }

    override suspend fun startSettlement(roomId: String): RoomSnapshot {
        rpcObject("start_settlement", jsonObject("room_id" to roomId))
        return fetchRoomHome(roomId)
    }

    override suspend fun reopenRoom(roomId: String): RoomSnapshot {
        rpcObject("reopen_room", jsonObject("room_id" to roomId))
        return fetchRoomHome(roomId)
    }

    override suspend fun archiveRoom(roomId: String): RoomSnapshot {
        rpcObject("archive_room", jsonObject("room_id" to roomId))
        return fetchRoomHome(roomId)
    }

    /**
     * Only the newest archive row is read; an empty result means the room has no archive.
     */
    private suspend fun fetchArchive(roomId: String): ArchiveRecord? {
        val archives = getArray(
            restPath(
                "archives",
                "select" to "id,room_id,created_by_member_id,created_at",
                "room_id" to "eq.$roomId",
                "order" to "created_at.desc",
                "limit" to "1",
            ),
        )
        if (archives.length() == 0) return null
        return toArchive(archives.getJSONObject(0))
    }

    /**
     * Every RPC is an authenticated POST whose JSON body carries the named parameters.
     */
    private suspend fun rpcObject(name: String, params: JSONObject): JSONObject {
        return requestObject(
            method = "POST",
            path = "/rest/v1/rpc/$name",
            body = params,
            authenticated = true,
        )
    }

    private suspend fun getArray(path: String): JSONArray {
        return requestArray(
            method = "GET",
            path = path,
            body = null,
            authenticated = true,
        )
    }

    /**
     * A missing row raises IllegalStateException with notFoundCode as its message, so callers can
     * match on the code.
     */
    private suspend fun getSingle(path: String, notFoundCode: String): JSONObject {
        val array = getArray(path)
        if (array.length() == 0) error(notFoundCode)
        return array.getJSONObject(0)
    }

    /**
     * A blank body, such as an RPC with no result, gives an empty object instead of a parse error.
     */
    private suspend fun requestObject(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        val text = requestText(method, path, body, authenticated)
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private suspend fun requestArray(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
    ): JSONArray = withContext(Dispatchers.IO) {
        val text = requestText(method, path, body, authenticated)
        if (text.isBlank()) JSONArray() else JSONArray(text)
    }

    /**
     * Blocking; callers reach it only through requestObject or requestArray, which move it to the
     * IO dispatcher.
     */
    private fun requestText(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        allowAuthRetry: Boolean = true,
    ): String {
        // The token is fetched before the connection opens, so this step may itself refresh or
        // sign in.
        val bearer = if (authenticated) ensureAccessToken() else null
        // The path is appended unchanged; restPath has already encoded the query values.
        val url = URL("${config.normalizedUrl}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = HttpTimeoutMillis
            readTimeout = HttpTimeoutMillis
            setRequestProperty("apikey", config.anonKey)
            setRequestProperty("Accept", "application/json")
            if (bearer != null) {
                setRequestProperty("Authorization", "Bearer $bearer")
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body sends the request headers, so every header must be set before
                // this point.
                outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
        }

        // Reading responseCode completes the exchange; a network failure throws IOException here,
        // and the caller receives it.
        val status = connection.responseCode
        val text = readResponse(connection)
        connection.disconnect()

        // A rejected token marks the stored session expired and retries once.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED && authenticated && allowAuthRetry) {
            // The refresh token is kept, so the retry refreshes and continues as the same user.
            expireSession(bearer)
            // With allowAuthRetry false, a second 401 goes on to the error branch instead of
            // looping.
            return requestText(method, path, body, authenticated, allowAuthRetry = false)
        }
        if (status !in 200..299) {
            error(extractErrorMessage(text))
        }
        return text
    }

    /**
     * Synchronized so that concurrent requests do not each refresh or sign in.
     */
    @Synchronized
    private fun ensureAccessToken(): String {
        return ensureSession().accessToken
    }

    @Synchronized
    private fun ensureSession(): Session {
        val current = readSession()
        // Usable means a non-blank token with more than SessionRefreshSkewSeconds left before
        // expiry.
        if (current != null && current.isUsable()) return current
        if (current != null && current.refreshToken.isNotBlank()) {
            // A refresh the server refuses falls through to an anonymous sign-in, which yields a
            // different user. A network failure is thrown, so the session stays for the next try.
            runCatching { refreshSession(current.refreshToken) }
                .onFailure { if (it is IOException) throw it }
                .getOrNull()
                ?.also { saveSession(it) }
                ?.let { return it }
        }

        // Reached when there is no stored session, no refresh token, or the server refused the
        // refresh.
        val fresh = signInAnonymously()
        saveSession(fresh)
        return fresh
    }

    /**
     * Calls the signup endpoint with an empty data object and no credentials, which gives a new
     * anonymous user.
     */
    private fun signInAnonymously(): Session {
        return authRequest(
            path = "/auth/v1/signup",
            body = jsonObject("data" to JSONObject()),
        ).toSession()
    }

    /**
     * If the refresh response has no refresh token, the old one is kept through
     * refreshTokenFallback.
     */
    private fun refreshSession(refreshToken: String): Session {
        return authRequest(
            path = "/auth/v1/token?grant_type=refresh_token",
            body = jsonObject("refresh_token" to refreshToken),
        ).toSession(refreshTokenFallback = refreshToken)
    }

    /**
     * Sends only the apikey, with no bearer. A non-2xx reply raises IllegalStateException, while
     * network errors come out as IOException, which ensureSession rethrows.
     */
    private fun authRequest(path: String, body: JSONObject): JSONObject {
        val url = URL("${config.normalizedUrl}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = HttpTimeoutMillis
            readTimeout = HttpTimeoutMillis
            doOutput = true
            setRequestProperty("apikey", config.anonKey)
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }
        val status = connection.responseCode
        val text = readResponse(connection)
        connection.disconnect()
        if (status !in 200..299) error(extractErrorMessage(text))
        return JSONObject(text)
    }

    /**
     * Error bodies are read from errorStream, with inputStream as a fallback; if neither opens,
     * the result is an empty string.
     */
    private fun readResponse(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) {
            runCatching { connection.inputStream }.getOrNull()
        } else {
            connection.errorStream ?: runCatching { connection.inputStream }.getOrNull()
        }
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    private fun readSession(): Session? {
        // An expiry that is missing reads as 0, so such a session is never usable and the next
        // ensureSession refreshes it.
        val accessToken = prefs.getString(KeyAccessToken, null) ?: return null
        return Session(
            accessToken = accessToken,
            refreshToken = prefs.getString(KeyRefreshToken, null).orEmpty(),
            expiresAtEpochSeconds = prefs.getLong(KeyExpiresAt, 0L),
        )
    }

    /**
     * apply writes to disk asynchronously, but the values are visible to the next read at once.
     */
    private fun saveSession(session: Session) {
        prefs.edit()
            .putString(KeyAccessToken, session.accessToken)
            .putString(KeyRefreshToken, session.refreshToken)
            .putLong(KeyExpiresAt, session.expiresAtEpochSeconds)
            .apply()
    }

    /**
     * Removes the expiry, which reads as 0, only while the rejected token is still the stored
     * one, so concurrent 401s refresh once. Shares the instance monitor with ensureSession.
     */
    @Synchronized
    private fun expireSession(rejectedToken: String?) {
        if (prefs.getString(KeyAccessToken, null) == rejectedToken) prefs.edit().remove(KeyExpiresAt).apply()
    }

    /**
     * Example: if expires_in is missing the default of 3600 is used, so with now at 1,000,000 the
     * session expires at 1,003,600. A blank access token raises AA_UNAUTHENTICATED.
     */
    private fun JSONObject.toSession(refreshTokenFallback: String? = null): Session {
        val accessToken = optString(KeyAccessToken).takeIf { it.isNotBlank() }
            ?: error("AA_UNAUTHENTICATED")
        val refreshToken = optString(KeyRefreshToken).takeIf { it.isNotBlank() }
            ?: refreshTokenFallback.orEmpty()
        val expiresIn = optLong("expires_in", DefaultSessionSeconds)
        return Session(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = nowEpochSeconds() + expiresIn,
        )
    }

    /**
     * Example: with expiry 1,003,600 and a skew of 60 the session is usable only while now is
     * below 1,003,540.
     */
    private fun Session.isUsable(): Boolean {
        return accessToken.isNotBlank() &&
            expiresAtEpochSeconds - SessionRefreshSkewSeconds > nowEpochSeconds()
    }

    /**
     * Keys and values are form-encoded, so a comma in a select list becomes %2C. Example:
     * restPath("archives", "limit" to "1") gives /rest/v1/archives?limit=1.
     */
    private fun restPath(table: String, vararg params: Pair<String, String>): String {
        val query = params.joinToString("&") { (key, value) ->
            "${urlEncode(key)}=${urlEncode(value)}"
        }
        return "/rest/v1/$table?$query"
    }

    /**
     * Any status other than settling or archived, including one the code does not know, maps to
     * Active.
     */
    private fun toRoom(json: JSONObject): AaRoom {
        return AaRoom(
            id = json.getString("id"),
            name = json.getString("name"),
            inviteCode = json.getString("invite_code"),
            inviteCodeExpiresAt = nullableString(json, "invite_code_expires_at"),
            ownerMemberId = json.getString("owner_member_id"),
            status = when (json.getString("status")) {
                "settling" -> RoomStatus.Settling
                "archived" -> RoomStatus.Archived
                else -> RoomStatus.Active
            },
            createdAt = json.getString("created_at"),
            archivedAt = nullableString(json, "archived_at"),
        )
    }

    private fun toMember(json: JSONObject): Member {
        val leftAt = nullableString(json, "left_at")
        // The status is matched case-insensitively; if it is missing or unknown, a null left_at
        // means Active and any other value means Left.
        val status = when (json.optString("status").lowercase(Locale.US)) {
            "left" -> MemberStatus.Left
            "archived" -> MemberStatus.Archived
            "active" -> MemberStatus.Active
            else -> if (leftAt == null) MemberStatus.Active else MemberStatus.Left
        }

        return Member(
            id = json.getString("id"),
            roomId = json.getString("room_id"),
            nickname = json.getString("nickname"),
            avatarColor = json.getString("avatar_color"),
            isOwner = json.getBoolean("is_owner"),
            status = status,
            joinedAt = json.getString("joined_at"),
            leftAt = leftAt,
        )
    }

    /**
     * Amounts stay in whole cents as Long; title and deletedAt may be null.
     */
    private fun toBill(json: JSONObject): Bill {
        return Bill(
            id = json.getString("id"),
            roomId = json.getString("room_id"),
            title = nullableString(json, "title"),
            amountCents = json.getLong("amount_cents"),
            payerMemberId = json.getString("payer_member_id"),
            createdByMemberId = json.getString("created_by_member_id"),
            createdAt = json.getString("created_at"),
            updatedAt = json.getString("updated_at"),
            deletedAt = nullableString(json, "deleted_at"),
        )
    }

    private fun toBillParticipant(json: JSONObject): BillParticipant {
        return BillParticipant(
            id = json.getString("id"),
            roomId = json.getString("room_id"),
            billId = json.getString("bill_id"),
            memberId = json.getString("member_id"),
            shareCents = json.getLong("share_cents"),
            createdAt = json.getString("created_at"),
        )
    }

    private fun toSettlementTransfer(json: JSONObject): SettlementTransfer {
        return SettlementTransfer(
            id = json.getString("id"),
            roomId = json.getString("room_id"),
            fromMemberId = json.getString("from_member_id"),
            toMemberId = json.getString("to_member_id"),
            amountCents = json.getLong("amount_cents"),
            status = json.getString("status"),
            createdAt = json.getString("created_at"),
        )
    }

    /**
     * A null or missing creator becomes an empty string, because the field here is not nullable.
     */
    private fun toArchive(json: JSONObject): ArchiveRecord {
        return ArchiveRecord(
            id = json.getString("id"),
            roomId = json.getString("room_id"),
            createdByMemberId = nullableString(json, "created_by_member_id").orEmpty(),
            createdAt = json.getString("created_at"),
        )
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null.
     */
    private fun nullableString(json: JSONObject, key: String): String? {
        return if (json.has(key) && !json.isNull(key)) json.getString(key) else null
    }

    /**
     * Uses the array length as the capacity and maps the elements in array order.
     */
    private inline fun <T> JSONArray.toList(mapper: (JSONObject) -> T): List<T> {
        return buildList(length()) {
            for (index in 0 until this@toList.length()) {
                add(mapper(getJSONObject(index)))
            }
        }
    }

    /**
     * Null values are stored as JSONObject.NULL because put with a Kotlin null removes the key,
     * and the RPC would then not receive the parameter at all.
     */
    private fun jsonObject(vararg pairs: Pair<String, Any?>): JSONObject {
        return JSONObject().apply {
            pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        }
    }

    /**
     * Checks message, then msg, then error_description, then error. A non-JSON body, or one where
     * all four are blank, is returned as raw text, and a blank body gives a fixed fallback
     * message.
     */
    private fun extractErrorMessage(text: String): String {
        if (text.isBlank()) return "操作失败，请稍后重试"
        return runCatching {
            val json = JSONObject(text)
            json.optString("message")
                .ifBlank { json.optString("msg") }
                .ifBlank { json.optString("error_description") }
                .ifBlank { json.optString("error") }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: text
    }

    /**
     * URLEncoder writes a space as + rather than %20.
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    private fun nowEpochSeconds(): Long {
        return System.currentTimeMillis() / 1000
    }

    /**
     * The access token, the refresh token and the absolute expiry in epoch seconds.
     */
    private data class Session(
        val accessToken: String,
        val refreshToken: String,
        val expiresAtEpochSeconds: Long,
    )

    private companion object {
        const val SessionPrefsName = "aa_supabase_session"
        const val KeyAccessToken = "access_token"
        const val KeyRefreshToken = "refresh_token"
        const val KeyExpiresAt = "expires_at"
        const val HttpTimeoutMillis = 15_000
        /**
         * A session is treated as expired once fewer than this many seconds remain.
         */
        const val SessionRefreshSkewSeconds = 60L
        const val DefaultSessionSeconds = 3_600L
        const val PublicSchema = "public"
        const val RoomsTable = "rooms"
        /**
         * The tables watched by room_id; rooms itself is matched by id through RoomsTable.
         */
        val RealtimeRoomScopedTables = listOf(
            "members",
            "bills",
            "bill_participants",
            "settlements",
            "archives",
        )
    }
}
