/*
 * Finds the signed-in user of the app named in a request; a null request or an unregistered app
 * name throws.
 */
package authplugin

import appcore.AppInstance
import authchannel.AuthRequest
import com.google.firebase.auth.FirebaseAuth

object UserLookup {
    fun currentUser(request: AuthRequest?) = FirebaseAuth.getInstance(AppInstance.byName(request!!.appName)).currentUser
}
