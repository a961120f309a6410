/*
 * Runs the in-app update flow as one state machine, exposed through state. check asks the port for
 * a newer release, download fetches it while reporting bytes received, and install passes the
 * downloaded artifact to the port. A single job slot lets only one of these run at a time, so each
 * call returns early while another is active. The last check time, the dismissed build and the
 * artifact persist between calls, and install needs a finished download that left the phase READY.
 */
package com.pelririo.nelkano.application

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdateOwner(private val port: AppUpdatePort, private val scope: CoroutineScope, private val idle: () -> Boolean, private val now: () -> Long, private val quit: () -> Unit = {}) {
    private val mutable=MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> =mutable.asStateFlow()
    private var job:Job?=null
    private var artifact:String?=null
    private var lastCheck:Long?=null
    private var dismissed:Long?=null
    val installed get()=port.installed
    // Download and install are refused unless updateIdentity equals installed; with the port's
    // default getter they are always equal.
    val canDownload get()=port.updateIdentity==installed
    fun check(manual:Boolean=false){
        // An automatic check never replaces a downloaded update that is waiting in READY; only a
        // manual one does.
        if(job?.isActive==true||(mutable.value.phase==AppUpdatePhase.READY&&!manual)) return
        // automatic checks run at most once every six hours
        if(!manual&&lastCheck?.let{now()-it<6L*60L*60L*1000L}==true) return
        job=scope.launch{
            mutable.update{it.copy(phase=AppUpdatePhase.CHECKING,message=null,show=manual)}
            try{
                val latest=port.latest()
                val identity=port.updateIdentity
                // A release that is not strictly newer is rejected here, for example build 10
                // offered to installed build 10. The failed require lands in the generic catch and
                // becomes ERROR.
                require(latest==null||(latest.installation.appId==identity.appId&&latest.installation.platform==identity.platform&&latest.installation.build>identity.build)){"La actualización no corresponde a esta aplicación."}
                lastCheck=now()
                val message=if(canDownload)"Ya tienes la última versión." else "No hay una versión pública posterior."
                // An automatic result is shown only when idle() holds and the build differs from
                // the dismissed one, so a dismissed build 42 stays hidden when 42 is offered
                // again.
                mutable.value=if(latest==null)AppUpdateState(message=if(manual)message else null,show=manual) else AppUpdateState(phase=AppUpdatePhase.AVAILABLE,release=latest,show=manual||(idle()&&dismissed!=latest.installation.build))
            }catch(error:CancellationException){throw error}catch(_:Exception){
                lastCheck=now()
                mutable.value=AppUpdateState(phase=AppUpdatePhase.ERROR,message="No se pudo comprobar la actualización. Inténtalo más tarde.",show=manual)
            }
        }
    }
    fun download(){
        val release=mutable.value.release
        if(!canDownload||job?.isActive==true||release==null) return
        job=scope.launch{
            mutable.value=AppUpdateState(phase=AppUpdatePhase.DOWNLOADING,release=release,show=true)
            try{
                // The returned artifact is kept for install, and each progress callback overwrites
                // received.
                artifact=port.download(release){bytes->mutable.update{it.copy(received=bytes)}}
                mutable.value=AppUpdateState(phase=AppUpdatePhase.READY,release=release,received=release.bytes,show=true)
            }catch(cancelled:CancellationException){
                // Cancelling returns to AVAILABLE with the same release and rethrows so the job
                // ends as cancelled.
                mutable.value=AppUpdateState(phase=AppUpdatePhase.AVAILABLE,release=release,show=true)
                throw cancelled
            }catch(_:Exception){
                mutable.value=AppUpdateState(phase=AppUpdatePhase.ERROR,release=release,message="No se pudo descargar o verificar la actualización. Puedes volver a intentarlo.",show=true)
            }
        }
    }
    fun install(){
        if(!canDownload||job?.isActive==true||mutable.value.phase!=AppUpdatePhase.READY) return
        // idle() is checked again inside the job because the game may become busy before the
        // coroutine runs.
        if(!idle()){mutable.update{it.copy(message="Cierra la partida antes de instalar la actualización.",show=true)};return}
        val release=mutable.value.release; val read=artifact
        if(release==null||read==null) return
        job=scope.launch{
            mutable.update{it.copy(phase=AppUpdatePhase.INSTALLING,message=null)}
            try{
                check(idle()){"Cierra la partida antes de instalar."}
                val launched=port.install(release,read)
                // The phase stays READY in every outcome so the user can press Install again, and
                // the app quits only when the system installer opened.
                mutable.update{it.copy(phase=AppUpdatePhase.READY,message=if(launched)"Completa la instalación en la ventana del sistema." else "Autoriza la instalación en Ajustes y vuelve a pulsar Instalar.")}
                if(launched)quit()
            }catch(cancelled:CancellationException){throw cancelled}catch(_:Exception){
                mutable.update{it.copy(phase=AppUpdatePhase.READY,message="No se pudo iniciar la instalación. Puedes volver a intentarlo.")}
            }
        }
    }
    // Only a download is cancellable; check and install jobs are left running.
    fun cancelDownload(){if(mutable.value.phase==AppUpdatePhase.DOWNLOADING)job?.cancel()}
    fun revealWhenIdle(){if(idle()&&mutable.value.phase==AppUpdatePhase.AVAILABLE&&mutable.value.release?.installation?.build!=dismissed)mutable.update{it.copy(show=true)}}
    // The remembered build stops revealWhenIdle and automatic checks from showing it again, and
    // dismissing is ignored mid-download or mid-install.
    fun dismiss(){if(mutable.value.phase!in setOf(AppUpdatePhase.DOWNLOADING,AppUpdatePhase.INSTALLING)){dismissed=mutable.value.release?.installation?.build;mutable.update{it.copy(show=false)}}}
}
