/*
 * Exposes second-screen device operations as JSON calls and keeps a native bridge fed with the
 * active session and its frames. Every call checks the caller id and runs under one mutex on the
 * main dispatcher. The first non-snapshot call creates the bridge and makes its caller the owner
 * until release. A coroutine then follows the session state and pushes session changes and screen
 * pixels to the bridge. The bridge acts back on the session through the host ports, which turn
 * fullscreen, touch and routing requests into session requests and restore the earlier
 * presentation when routing ends.
 */
package com.pelririo.nelkano.platform.android

import android.app.Application
import android.content.Context
import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.PlayerPresentation
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.platform.android.media.DisplayRoutingPort
import com.pelririo.nelkano.platform.android.media.EmulationPresentationPort
import com.pelririo.nelkano.platform.android.media.EmulationScreen
import com.pelririo.nelkano.platform.android.media.EmulationSession
import com.pelririo.nelkano.platform.android.media.EmulationSystem
import com.pelririo.nelkano.platform.android.media.ModuleHost
import com.pelririo.nelkano.platform.android.media.RemoteTouchPort
import com.pelririo.nelkano.platform.android.secondscreen.SecondScreenNativeBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Second-screen operations owned by one actor at a time. Player modules reach the active session
 * only through the host ports.
 */
class AndroidSecondScreenOperations(
    private val context: Context,
    private val sessions: SessionOwner,
    private val scope: CoroutineScope,
){
    /**
     * Serializes call and release, so operations and the bridge's lifecycle never interleave.
     */
    private val gate = Mutex()
    private var bridge:SecondScreenNativeBridge?=null
    private var owner:String?=null
    private var frames:Job?=null
    private var reference:SessionReference?=null
    /**
     * Session whose presentation was changed by routing; restore acts only when this matches the
     * active session.
     */
    private var routed:SessionReference?=null
    /**
     * Presentation captured before the first routing change of a session, used to put mode and
     * fullscreen back.
     */
    private var previous:PlayerPresentation?=null
    private val host=object:ModuleHost{
        override fun currentSession()=(sessions.state.value as? SessionState.Active)?.let{ EmulationSession(EmulationSystem.fromName(it.game.systemId),true,it.presentation?.fullscreen==true)} ?: EmulationSession.NONE
        override fun invalidateModuleUi(){}
        override fun presentation()=object:EmulationPresentationPort{
            // Requests fullscreen only when the active session is not already fullscreen.
            override fun requestFullscreen(owner:String){sessions.state.value.let{it as? SessionState.Active}?.takeIf{it.presentation?.fullscreen!=true}?.let{sessions.requestPresentation(it.session,PlayerOperation.FULLSCREEN,1)}}
            // Has an effect only when routing recorded a presentation for the active session.
            override fun clearFullscreen(owner:String)=restore()
        }
        override fun remoteTouch()=object:RemoteTouchPort{
            // Touches are bounds-checked against the frame's second screen and dropped when it is
            // missing or the system differs; with a width of 256, x = 256 is rejected and x = 255
            // passes.
            override fun sendTouch(system:EmulationSystem,x:Int,y:Int,pressed:Boolean){val active=sessions.state.value as? SessionState.Active?:return;val top=active.frame?.screens?.getOrNull(1)?:return;if(EmulationSystem.fromName(active.game.systemId)==system&&x in 0 until top.width&&y in 0 until top.height)sessions.requestTouch(x,y,pressed)}
            override fun releaseTouch(system:EmulationSystem){sessions.requestTouch(0,0,false)}
        }
        override fun displayRouting()=object:DisplayRoutingPort{
            // Only the first routing per session saves the presentation, so repeated calls keep
            // the original; TOP maps to mode 1, any other screen to 2, and no request is sent if
            // the mode already matches.
            override fun routeLocalScreen(owner:String,system:EmulationSystem,local:EmulationScreen){val active=sessions.state.value as? SessionState.Active?:return;if(routed!=active.session){routed=active.session;previous=active.presentation};val desired=if(local==EmulationScreen.TOP)1 else 2;if(active.presentation?.screenMode!=desired)sessions.requestPresentation(active.session,PlayerOperation.SCREEN_MODE,desired)}
            override fun clearRoute(owner:String)=restore()
        }
    }
    /**
     * When the session changes, including to none, the bridge first gets NONE and then the new
     * session, so it resets between sessions.
     */
    private fun observeFrames(value:SecondScreenNativeBridge)=scope.launch(Dispatchers.Default){sessions.state.collect{state->val active=state as? SessionState.Active;if(reference!=active?.session){value.session(EmulationSession.NONE);reference=active?.session};value.session(host.currentSession())
        if(active==null||active.paused)return@collect;val system=EmulationSystem.fromName(active.game.systemId);if(!value.needsFrames(system))return@collect
        // Frames with empty pixel buffers are captured again from the session.
        val frame=active.frame?:return@collect
        // Index 0 is sent as TOP and every later screen as BOTTOM, each stamped with the current
        // monotonic time.
        val source=if(frame.screens.all{it.argb.isNotEmpty()})frame else sessions.captureFrame(active.session)?:return@collect;source.screens.forEachIndexed{index,screen->value.frame(system,if(index==0)EmulationScreen.TOP else EmulationScreen.BOTTOM,screen.argb,screen.width,screen.height,System.nanoTime())}}}
    /**
     * Without a saved presentation this falls back to mode 0 and fullscreen off; routed and
     * previous are cleared in every case.
     */
    private fun restore(){(sessions.state.value as? SessionState.Active)?.let{if(it.session==routed){sessions.requestPresentation(it.session,PlayerOperation.SCREEN_MODE,previous?.screenMode?:0);sessions.requestPresentation(it.session,PlayerOperation.FULLSCREEN,if(previous?.fullscreen==true)1 else 0)}};routed=null;previous=null}
    suspend fun call(who:String,method:String,args:JSONArray):JSONObject=withContext(Dispatchers.Main.immediate){gate.withLock{
        // Only the text before '@' is compared, so any suffix after it passes.
        require(who.substringBefore('@')=="nelkano.second-screen"){"permission-denied"}
        // Snapshot needs no ownership and never creates the bridge; with no bridge it returns a
        // disconnected default.
        if(method=="secondScreen.snapshot")return@withLock bridge?.snapshot()?:JSONObject().put("devices",JSONArray()).put("remembered",JSONArray()).put("state","DISCONNECTED").put("receiver",false).put("message","Sin conectar")
        // The bridge is created and ownership taken before the method name is checked, so even an
        // unknown method claims the screen.
        check(owner==null||owner==who){"screen-owner-busy"};val value=bridge?:SecondScreenNativeBridge(context.applicationContext as Application,host).also{bridge=it;owner=who;frames=observeFrames(it)}
        when(method){
            "secondScreen.discover"->{value.discover();withTimeoutOrNull(2_500){while(value.snapshot().getJSONArray("devices").length()==0)delay(50)}}
            "secondScreen.pair"->value.pair(args.getBoolean(0)); "secondScreen.connect"->{value.connect(args.getString(0));withTimeoutOrNull(2_500){while(value.snapshot().optString("state")=="CONNECTING")delay(50)}}
            "secondScreen.swap"->value.swap(); "secondScreen.disconnect"->value.disconnect(); "secondScreen.receiver"->value.receiver(args.getBoolean(0)); "secondScreen.forget"->value.forget(args.getString(0))
            else->error("unknown-screen-operation")}
        // Discover and connect poll every 50 ms for up to 2.5 s while holding the mutex; a timeout
        // is not an error, and the snapshot is returned either way.
        value.snapshot()}}
    /**
     * Calls from anyone but the owner are ignored; cancelAndJoin stops the frame collector before
     * close, so no frame reaches a closed bridge.
     */
    suspend fun release(who:String)=withContext(Dispatchers.Main.immediate){gate.withLock{if(owner!=who)return@withLock;frames?.cancelAndJoin();frames=null;reference=null;bridge?.close();bridge=null;owner=null}}}
