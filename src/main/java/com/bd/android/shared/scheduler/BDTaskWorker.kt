/*
 * Runs a scheduled one-off task named by the "tag" input and turns it into a broadcast limited to
 * this app's package. It fetches the task's JSON from TaskScheduler by tag before calling
 * forgetOneOffTask, so the JSON is still available when it is read. Its "action", "code" and
 * "data" entries become the intent action and the "request_code" and "payload" extras. getValue
 * parses the JSON string afresh for each key and returns null when the key is absent or the string
 * fails to parse.
 */
package com.bd.android.shared.scheduler

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple worker class to receive scheduled tasks, forget them and send a broadcast
 */
class BDTaskWorker(context: Context, workerParameters: WorkerParameters) :
		Worker(context, workerParameters) {

//----------------------------------------------------------------------------------------------------------------------------------------------
	private fun getValue(key: String, jsString: String): Any? {
		return try {
			val json = JSONObject(jsString)
			json.opt(key)
		} catch (e: JSONException) {
			BDUtils.logError("BDTaskWorker", "getValue(..) ${e.message}")
			null
		}
	}

//----------------------------------------------------------------------------------------------------------------------------------------------
	override fun doWork(): Result {

		// A missing tag fails the work before the scheduler is touched, so nothing is forgotten.
		val tag = inputData.getString("tag") ?: return Result.failure()
		BDUtils.logInfo("BDTaskWorker", "doWork(..) tag = $tag")

		//Get the json string
		val jsString = TaskScheduler.getInstance(applicationContext).getTaskJson(tag) ?: return Result.failure()

		//Forget the task
		TaskScheduler.getInstance(applicationContext).forgetOneOffTask(tag)

		//Create an intent restricted to this application's package
		val intent = Intent()
		val action = getValue("action", jsString) as String
		// The nullable cast lets a missing "code" entry skip the extra, since opt gives null for
		// an absent key.
		val code: Int? = getValue("code", jsString) as Int?
		if (code != null) {
			intent.putExtra("request_code", code)
		}
		val payload = getValue("data", jsString) as String?
		if (payload != null) {
			intent.putExtra("payload", payload)
		}
		// Setting the package means only receivers inside this application get the broadcast.
		intent.setPackage(applicationContext.packageName)
		intent.action = action
		applicationContext.sendBroadcast(intent)

		BDUtils.logError("BDTaskWorker", "sendBroadcast(..) tag = $tag")

		return Result.success()
	}
}
