/*
 * Turns one raw user chat line into one or more chat message objects: image links become separate
 * pieces, the current user's first mention is colored, and the first piece carries a flag saying
 * whether that user was mentioned. createChatMessages drives everything and uses
 * getMentionedUsersFromMessage, which in turn uses findClosestUser to match a username after each
 * '@'. All pieces share one cid, which drives their time, equality and hash.
 */
package com.evnelix.plugdj.api.model

import com.evnelix.plugdj.PlugDJ
import java.util.Date
import java.util.Locale

class PDJUserChatMessage private constructor(
    state: PDJRoomState, val user: PDJRoomUser, val cid: String, username: String, id: Int, flags: Int,
    message: String, type: PDJChatMessage.Message.Type, val isMentioned: Boolean = false
) : PDJChatMessage(state, username, id, flags, message, type) {

    // The timestamp is the part of the cid after the dash
    override val rawTime: Date by lazy {
        // Throws if the cid has no dash or the part after it is not a number.
        Date(cid.split("-")[1].toLong())
    }

    companion object {
        /**
         * Returns the user with the longest username found anywhere in s, keeping the earlier one
         * on a tie. For example, if s contains "bobby", both "bob" and "bobby" match and "bobby"
         * wins. Throws if any listed username is null.
         */
        private fun findClosestUser(
            s: String,
            list: List<PDJRoomUser>
        ): PDJRoomUser? {
            val usersInString = list.filter { s.contains(it.username!!) }
            val usersWithPositions = usersInString.map { it to s.indexOf(it.username!!) }
            val usernameWithHighestPosition = usersWithPositions.fold<Pair<PDJRoomUser, Int>, Pair<PDJRoomUser, Int>?>(null) { current, toCheck ->
                if (current == null || current.first.username!!.length < toCheck.first.username!!.length) toCheck else current
            }
            return usernameWithHighestPosition?.first
        }

        private fun getMentionedUsersFromMessage(
            s: String,
            list: List<PDJRoomUser>
        ): List<PDJRoomUser> {
            val mentioned = ArrayList<PDJRoomUser>()
            // Every segment after an '@' starts with "$^", so a mention must directly follow it
            var mention = s.replace("@", "@$^")
            mention.split("@").forEach {
                mention = it
                val user = findClosestUser(mention, list)
                val saneUsername = "$^" + user?.username
                if (user != null && mention.startsWith(saneUsername)) {
                    mentioned.add(user)
                }
            }
            return mentioned
        }

        @JvmStatic
        fun createChatMessages(
            rs: PDJRoomState, user: PDJRoomUser, cid: String, username: String,
            id: Int, flags: Int, message: String, sound: Boolean
        ): List<PDJUserChatMessage> {
            var message = message
            val list = ArrayList<PDJUserChatMessage>()

            val mention = "@" + PlugDJ.getInstance().me?.username
            var isMentioned = false

            if (!sound) {
                val users = getMentionedUsersFromMessage(message, rs.users)
                isMentioned = users.firstOrNull { it.username == PlugDJ.getInstance().me.username } != null
                if (isMentioned) {
                    println(users.map { it.username })
                    var i = 0
                    // Uses the same "$^" marking as getMentionedUsersFromMessage to find the first
                    // segment whose mention is the current user.
                    val segments = message.replace("@", "@$^").split("@")
                    val indexOfOurUser = segments.indexOfFirst { seg ->
                        val u = findClosestUser(seg, rs.users)
                        u != null && u.username == PlugDJ.getInstance().me.username && seg.startsWith("$^" + u.username)
                    }
                    segments.forEach { it ->
                        if (i++ == indexOfOurUser) {
                            // Turns the marker back into "@" so the segment matches the text as it
                            // appears in message.
                            val one: String = it.replace("$^", "@")
                            val original = one
                            val hex = rs.getUser(PlugDJ.getInstance().me.id)!!.colorAsHtmlColor
                            val after: String = original.replaceFirst(mention, "<font color='$hex'>$mention</font>")
                            message = message.replace(original, after)
                        }
                    }
                }
                else if (message.contains("@staff")) {
                    // "@staff" counts as a mention only when the current user is found among the
                    // staff.
                    isMentioned = rs.getStaffUser(PlugDJ.getInstance().me.id) != null
                }
            }

            message = " " + message
            message = message.replace("&amp;#34;", "\"")

            val split = message.split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()

            val t = java.util.ArrayList<String>()
            val i = java.util.ArrayList<String>()

            // Records each http token ending in an image extension, in order, and puts an
            // "<image>" placeholder where it was.
            for (element in split) {
                val str = element
                if (str.startsWith("http")) {
                    if (str.endsWith(".png") || str.endsWith(".gif") || str.endsWith(".jpg") || str.endsWith(".jpeg")) {
                        i.add(str)
                        message = message.replace(Regex(Regex.escape(str)), "<image>")
                    }
                }
            }

            // Interleaves text and images, so text piece k is followed by image k. For example, "
            // hi <image> bye" gives "hi", the link, "bye". Pieces that are empty or a single space
            // are skipped.
            for ((index, str) in message.split(Regex("<image>")).dropLastWhile { it.isEmpty() }
                .toTypedArray().withIndex()) {
                if (!str.equals(" ", ignoreCase = true) && !str.equals("", ignoreCase = true)) {
                    t.add(str.trim())
                }
                if (index < i.size) {
                    t.add(i[index])
                }
            }

            // Only the first piece carries the mention flag. When sound is true, no piece carries
            // it.
            var ifMentionedThenSend = if (sound) false else isMentioned

            for (x in t) {
                var x = x
                var type: Message.Type = Message.Type.TEXT

                val lower = x.lowercase(Locale.getDefault())
                // A piece is an image only when flags is 1. Any other piece gets its entities and
                // /me or /em markers rewritten.
                if (flags == 1 && (lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
                    type = Message.Type.IMAGE
                } else {
                    x = x.replace("&#39;", "'").replace("/me", "<i>").replace("/em", "<i>");
                }

                list.add(PDJUserChatMessage(rs, user, cid, username, id, flags, x, type, ifMentionedThenSend))
                ifMentionedThenSend = false
            }

            return list
        }
    }

    /**
     * Pieces split from the same message share a cid, so they compare equal, and hashCode matches
     * this.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PDJUserChatMessage) {
            return cid == other.cid
        }
        return super.equals(other)
    }

    override fun hashCode(): Int = cid.hashCode()

    override fun canPair(message: PDJChatMessage?): Boolean {
        PlugDJ.logDebug("can pair? ${super.canPair(message) && message is PDJUserChatMessage && rawTime.time - message.rawTime.time < 30000}")
        // Pairs only with another user message whose time is less than 30000 ms before this one. A
        // negative difference also passes.
        return super.canPair(message) && message is PDJUserChatMessage && rawTime.time - message.rawTime.time < 30000
    }
}
