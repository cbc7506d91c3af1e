/*
 * Handles self-update: reports the installed version, reads an update description from the
 * configured address and compares version codes, then downloads the APK into memory and writes it
 * into a PackageInstaller session. Progress and failures leave through Emitter as update events
 * tagged with the caller's cb, so the page can match them to its request. downloadAndInstall does
 * blocking network I/O, so it must run off the main thread; the final install result arrives later
 * by broadcast.
 */
package com.melrotec.shusheng;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/*
 * 应用更新：版本信息、检查更新（地址为系统属性 shusheng.update）、
 * 下载 APK 并通过 PackageInstaller 会话安装，结果由 InstallReceiver 上报。
 */
final class UpdateManager {
    interface Emitter {
        void emit(String type, String json);
    }

    private final Activity act;
    private final Emitter emitter;

    UpdateManager(Activity act, Emitter emitter) {
        this.act = act;
        this.emitter = emitter;
    }

    private PackageInfo info() throws Exception {
        return act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
    }

    int currentVersionCode() throws Exception {
        // The long version code is narrowed to int, which drops its upper 32 bits.
        return (int) info().getLongVersionCode();
    }

    String currentVersionName() throws Exception {
        return info().versionName;
    }

    boolean canInstall() {
        return act.getPackageManager().canRequestPackageInstalls();
    }

    /* 读取服务端的更新 JSON：versionCode、versionName、url、notes，外加 hasUpdate。 */
    JSONObject check() throws Exception {
        String address = System.getProperty("shusheng.update", "");
        // An empty property means no update source, reported as an error.
        if (address.isEmpty()) throw new IOException("未配置更新地址");
        JSONObject server = new JSONObject(Net.getText(address, null));
        JSONObject out = new JSONObject();
        out.put("versionCode", server.optInt("versionCode"));
        out.put("versionName", server.optString("versionName"));
        out.put("url", server.optString("url"));
        out.put("notes", server.optString("notes"));
        // A missing versionCode reads as 0, so the answer then never reports an update.
        out.put("hasUpdate", server.optInt("versionCode") > currentVersionCode());
        return out;
    }

    /* 下载 APK（逐块上报进度），写入安装会话并提交；出错时发 error 事件。 */
    void downloadAndInstall(String url, String cb) {
        try {
            emit("downloading", 0, "", cb);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", Net.UA);
            // Any status of 400 or more ends in an error event.
            if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
            // -1 when the server sends no length; progress then stays 0 until the final 100.
            long total = c.getContentLengthLong();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] buf = new byte[65536];
                int n, shown = 0;
                while ((n = is.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // Reports only when the whole percent rises, e.g. 1 MiB of 10 MiB gives 10, so
                    // at most about a hundred events.
                    int pct = total > 0 ? (int) (bo.size() * 100L / total) : 0;
                    if (pct > shown) emit("downloading", shown = pct, "", cb);
                }
            } finally {
                c.disconnect();
            }
            if (bo.size() == 0) throw new IOException("安装包为空");
            emit("downloading", 100, "", cb);

            PackageInstaller pi = act.getPackageManager().getPackageInstaller();
            // The session id doubles as the PendingIntent request code, so each session gets its
            // own broadcast.
            int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session s = pi.openSession(id)) {
                // The session is told the exact size, and fsync flushes the data before commit.
                try (OutputStream os = s.openWrite("update.apk", 0, bo.size())) {
                    os.write(bo.toByteArray());
                    s.fsync(os);
                }
                // The explicit package keeps the broadcast inside this app; FLAG_MUTABLE lets the
                // installer add its status extras.
                Intent done = new Intent(InstallReceiver.ACTION).setPackage(act.getPackageName());
                PendingIntent pending = PendingIntent.getBroadcast(act, id, done,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                s.commit(pending.getIntentSender());
            }
            // installing means the session was submitted; the outcome comes later through
            // InstallReceiver.
            emit("installing", 100, "正在安装", cb);
        } catch (Throwable t) {
            // Any failure, from network to session, becomes one error event with progress 0.
            emit("error", 0, t.getMessage() == null ? "更新失败" : t.getMessage(), cb);
        }
    }

    private void emit(String state, int progress, String message, String cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("progress", progress);
            o.put("message", message);
            o.put("cb", cb);
            emitter.emit("update", o.toString());
        } catch (Exception ignored) {}
    }
}
