/*
 * Event carrying a PushVkChat object as its sole, non-null payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.push.PushVkChat

class PushChatMessageEvent (val pushVkChat: PushVkChat)
