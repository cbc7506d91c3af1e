/*
 * Handles the result broadcasts of a PackageInstaller session and turns each into an "update"
 * event with a state and a message, sent through the static emitter.
 */
package com.melrotec.shusheng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;

/** 接收系统安装会话（PackageInstaller）的回调，把结果作为 update 事件上报。 */
public class InstallReceiver extends BroadcastReceiver {
    static final String ACTION = "com.melrotec.shusheng.INSTALL_RESULT";

    /** 事件发送器，由外部设置。 */
    static volatile UpdateManager.Emitter emitter;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status becomes -1, which falls into the error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The receiver's context is not an Activity, so starting the system confirmation
                // screen requires FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            emit("installing", "请在系统弹窗里确认安装");
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            emit("success", "更新安装成功");
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            emit("error", "安装未完成" + (msg != null && !msg.isEmpty() ? "：" + msg : ""));
        }
    }

    private void emit(String state, String message) {
        UpdateManager.Emitter e = emitter;
        // With no emitter set, the result is dropped.
        if (e == null) return;
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            o.put("message", message);
        } catch (Exception ignore) {
        }
        // A failed put is ignored, so the event may be sent with fewer fields.
        e.emit("update", o.toString());
    }
}
