/*
 * Reconciles local CORS profile entries with a per-user cloud store while a user is signed in.
 * start follows the auth user flow and reruns syncOnce for each new user. syncOnce acknowledges,
 * pulls or pushes each pending entry, then pulls remote-only documents. status holds the latest
 * message.
 */
package com.lanmevan.app.cloud

import com.lanmevan.app.data.repo.CorsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * For each entry, matching hashes only record the remote revision. An unchanged local entry, or a
 * different remote revision on a non-deleted entry, pulls the remote doc. Otherwise the entry is
 * pushed: remote revision 3 is written expecting 3, and stored as 4 only if put returns true.
 */
class CorsProfileSync(private val auth:CloudAuth,private val repo:CorsRepository,private val store:CorsCloudStore=FirebaseCorsCloudStore()){ val status=MutableStateFlow("CORS profiles stay on this device until sign-in. Passwords stay on each device."); suspend fun syncOnce(uid:String){ if(auth.user.value?.uid!=uid)return; val pending=repo.snapshot(uid); val remote=store.list(uid); pending.forEach{ if(auth.user.value?.uid!=uid)return; val doc=remote[it.link.cloudId]; val revision=(doc?.get("revision") as? Number)?.toLong()?:0L; when{ doc!=null&&CorsRepository.hash(doc)==it.hash -> repo.acknowledged(uid,it,revision); it.hash==it.link.baseHash||(revision!=it.link.revision&&!it.link.deleted) -> if(doc!=null)repo.applyRemote(uid,it.link.cloudId,doc); else->{ val payload=it.doc+mapOf("updatedAt" to it.link.modifiedAt); if(store.put(uid,it.link.cloudId,revision,payload))repo.acknowledged(uid,it,revision+1L) } } }
  // Remote documents with no pending local entry are pulled.
  remote.forEach{ (id,doc)->if(pending.none{p->p.link.cloudId==id}) repo.applyRemote(uid,id,doc) }; if(auth.user.value?.uid==uid)status.value="CORS profile details synchronized. Enter passwords once per device." }
 fun start(scope:CoroutineScope):Job=scope.launch(Dispatchers.IO){ auth.user.collectLatest{u-> if(u==null)status.value="Signed out. Account CORS profiles are hidden; passwords stay on this device."
   else { var failures=0
     // TimeoutCancellationException is caught before CancellationException, which is rethrown so
     // collectLatest can cancel. The delay is 15 s times the failure count, capped at 300 s: after
     // 3 failures it waits 45 s.
     while(true){ try{ withTimeout(30_000){syncOnce(u.uid)}; failures=0 }catch(_:TimeoutCancellationException){ failures++; status.value="CORS sync timed out. Local changes are retained and will retry." }catch(c:CancellationException){ throw c }catch(_:Exception){ failures++; status.value="CORS sync unavailable. Local changes are retained and will retry. Passwords stay on this device." }; delay((15_000L*failures).coerceAtMost(300_000L).takeIf{failures!=0}?:15_000L) } } } }
}
