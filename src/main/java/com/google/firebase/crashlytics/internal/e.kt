/*
 * Declares class e, which only keeps a private UserMetadata reference and has no members of its
 * own.
 */
package com.google.firebase.crashlytics.internal

import com.google.firebase.crashlytics.internal.metadata.UserMetadata

class e(private val userMetadata: UserMetadata)
