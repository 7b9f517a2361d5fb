/*
 * Sends form-encoded HTTP requests to the app's server for login, registration, module size
 * lookups, the offered subscription and module downloads, and turns each reply into a small result
 * object. Every public call builds a url-encoded body, gets the reply text through readResponse,
 * then parses it with Jackson. readResponse relies on connectWithRetry, which makes up to three
 * openConnection attempts and accepts only 2xx statuses. Most failures come back as a ServerResult
 * with success false, a message and usually a PurchaseException instead of being thrown, but parse
 * and security errors still propagate. All members are static and share no mutable state.
 */
package fensator.library.webgateway;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.PurchaseException;
import fensator.library.session.ModuleManager;
import fensator.library.session.UserSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebGateway {
    /**
     * Every endpoint URL is this base plus a name such as "authenticate/2", so the server address
     * and path prefix must not end in a way that doubles or drops the slash before "mobile".
     */
    public static String getBaseUrl() {
        return FensaTorApplication.getServerAddress() + FensaTorApplication.getSitePathPrefix() + "/mobile/";
    }

    /**
     * Builds the client-description query string that login, register and getAvailableSubscription
     * append to their bodies; it must come last there because it carries no trailing "&".
     */
    public static String getClientInfoQuery() throws UnsupportedEncodingException {
        Context context = FensaTorApplication.getAppContext();
        String applicationPackageName = context.getPackageName();
        String muid = URLEncoder.encode(FensaTorApplication.getAndroidId(), "UTF-8");
        String versionName = "UNKNOWN";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(applicationPackageName, 0);
            // versionName holds the already url-encoded value, so av below is appended as is and
            // mi encodes it once more; if the lookup fails the literal UNKNOWN is used for both.
            versionName = URLEncoder.encode(pInfo.versionName, "UTF-8");
        } catch (PackageManager.NameNotFoundException e) {
            // version name stays "UNKNOWN"
        }

        String av = versionName;
        // The platform field is the API level with a prefix, for example SDK_INT 33 gives
        // Android_33.
        String mv = URLEncoder.encode("Android_" + Build.VERSION.SDK_INT, "UTF-8");
        String ml = URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");
        String mc = URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8");
        String mi = URLEncoder.encode(applicationPackageName + "|" + versionName + "|" + Build.DEVICE + "/" + Build.MODEL, "UTF-8");
        // Whole seconds since the epoch, truncated by integer division, so 5999 ms gives 5.
        String md = String.valueOf(System.currentTimeMillis() / 1000L);

        return "muid=" + muid +
                "&av=" + av +
                "&mv=" + mv +
                "&ml=" + ml +
                "&mc=" + mc +
                "&mi=" + mi +
                "&md=" + md;
    }

    /**
     * Authenticates with credentials, a receipt, or both, then hands the raw reply to a new
     * UserSession together with the random nonce sent in the body. On success the session is
     * persisted and the result carries the session's server message plus an optional
     * preventSubscription flag. An IOException can still escape while building the URL or body or
     * from readResponse itself.
     */
    public static ServerResult login(String username, String password, String receipt, boolean auto) throws IOException {
        UserSession previousSession = UserSession.getInstance();
        // The previous session is read before anything replaces it, because the check after
        // parsing needs to know whether this device was a premium institution user beforehand.
        boolean wasInstitutionUser = previousSession != null && previousSession.isInstitution() && previousSession.getUserState() == UserSession.UserState.PREMIUM;
        ServerResult result = new ServerResult();
        // The nonce is a signed int and may be negative, for example -42, which is sent and passed
        // on as the string "-42".
        int seed = new SecureRandom().nextInt();
        URL url = new URL(getBaseUrl() + "authenticate/2");
        String loginData = "";

        // Credentials are sent only when both are non-null; otherwise the body starts directly
        // with the nonce, as for a receipt-only or automatic login.
        if (username != null && password != null) {
            loginData = "Login=" + URLEncoder.encode(username, "UTF-8") + "&" +
                    "Password=" + URLEncoder.encode(password, "UTF-8") + "&";
        }

        // The receipt is appended exactly as given, without url encoding, and auto becomes 1 or 0,
        // for example nonce=7&Store=google&auto=1& followed by the client info.
        String httpBody = loginData +
                "nonce=" + seed + "&" +
                "Store=" + "google" +
                (receipt != null ? "&Receipt=" + receipt : "") +
                "&auto=" + (auto ? 1 : 0) + "&" +
                getClientInfoQuery();

        String data;
        try {
            data = readResponse(url, httpBody, false);
        } catch (PurchaseException e) {
            String msg = "Invalid server responses : " + e.getMessage();
            result.success = false;
            // The result message is the exception's code, not its descriptive text, so callers
            // receive whatever PurchaseException.getCode returns.
            result.message = e.getCode();
            result.exception = e;
            return result;
        }

        UserSession session = new UserSession();

        try {
            // Parsing is delegated to UserSession, which receives the credentials and the nonce as
            // a string; any PurchaseException it raises ends the call before anything is
            // persisted.
            session.parseResponse(data, username, password, String.valueOf(seed));
        } catch (PurchaseException e) {
            String msg = "Fail to parse json : " + e.getMessage();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;
            return result;
        }

        // In this case the freshly parsed session is discarded without persistSession, so the
        // stored session stays as it was, and the call still reports success with a null message.
        if (auto && wasInstitutionUser && session.getUserState() != UserSession.UserState.PREMIUM) {
            // Institution user no longer premium on automatic login: only record the check
            UserSession.saveInstitutionCheckTime();

            result.success = true;
            result.message = null;
            return result;
        }

        try {
            // Any failure while persisting logs to analytics, forces a logout whose own errors are
            // swallowed, and returns a generic localized error with the exception field left null.
            session.persistSession();
        } catch (Exception e) {
            String msg = "Fail to connect : " + e.getMessage();

            FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(), e, "Fail to connect user after login", false, "None");

            try {
                UserSession.logout(true);
            } catch (Exception e2) {
                // ignore
            }
            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.unknown_error);
            return result;
        }


        // The same reply text is parsed a second time only to read preventSubscription; any error
        // here is just printed and never changes success.
        try {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(data);
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };
            HashMap<String, Object> json = mapper.readValue(parser, typeRef);
            // Only an Integer equal to 1 sets the flag; a Boolean or a string value fails the
            // cast, the catch below absorbs it, and the flag stays false.
            Integer preventSubscription = (Integer) json.get("preventSubscription");
            if (preventSubscription != null && preventSubscription.equals(1)) {
                result.preventSubscription = true;
            }
        } catch (Exception parseException) {
            parseException.printStackTrace();
        }

        result.success = true;
        result.message = session.getServerMessage();
        return result;
    }

    /**
     * Works like login but with mandatory username, email and password, each passed to URLEncoder,
     * so a null for any of them fails before a request is made. It has no institution check and
     * never sets preventSubscription.
     */
    public static ServerResult register(String username, String email, String password, String receipt) throws IOException {
        ServerResult result = new ServerResult();
        int seed = new SecureRandom().nextInt();
        URL url = new URL(getBaseUrl() + "register/2");
        String httpBody = "Login=" + URLEncoder.encode(username, "UTF-8") + "&" +
                "Email=" + URLEncoder.encode(email, "UTF-8") + "&" +
                "Password=" + URLEncoder.encode(password, "UTF-8") + "&" +
                "Store=" + "google" +
                (receipt != null ? "&Receipt=" + receipt : "") +
                "&nonce=" + seed + "&" +
                getClientInfoQuery();

        String data;
        try {
            data = readResponse(url, httpBody, false);
        } catch (PurchaseException e) {
            String error = "Register, InvalidServerResponse : " + e.getMessage();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;
            return result;
        }

        UserSession session = new UserSession();
        try {
            session.parseResponse(data, username, password, String.valueOf(seed));
        } catch (PurchaseException e) {
            String msg = "Fail to parse json : " + e.getMessage();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;
            return result;
        }

        try {
            session.persistSession();
        } catch (Exception e) {
            String msg = "Fail to connect : " + e.getMessage();

            FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(), e, "Fail to connect user after register", false, "None");

            try {
                UserSession.logout(true);
            } catch (Exception e2) {
                // ignore
            }
            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.unknown_error);
            return result;
        }

        result.success = true;
        result.message = session.getServerMessage();
        return result;
    }

    /**
     * Pairs the request outcome with the byte total reported by the server; totalSize stays 0 on
     * every failure.
     */
    public static class ModulesSizeResult {
        public ServerResult result = null;
        public long totalSize = 0;

        public ModulesSizeResult(ServerResult result, long totalSize) {
            this.result = result;
            this.totalSize = totalSize;
        }
    }

    /**
     * Sends the code and zip version of each listed module and returns the total size the server
     * reports for them. JSON parse errors raise IOException, and unexpected value types raise
     * IllegalStateException, instead of producing a failed result.
     */
    public static ModulesSizeResult fetchModulesTotalSize(List<ModuleQueries.ModuleInfo> forModuleList) throws IOException {
        ServerResult result = new ServerResult();
        String muid = FensaTorApplication.getAndroidId();

        StringBuilder jsonModuleVersion = new StringBuilder();
        jsonModuleVersion.append("{");
        // Despite its name, first becomes true once an entry has been written, so every entry
        // after the first gets a leading comma.
        boolean first = false;

        for (ModuleQueries.ModuleInfo module : forModuleList) {
            if (first) {
                jsonModuleVersion.append(",");
            } else {
                first = true;
            }

            // Codes are placed between quotes as given and versions as bare values, so modules A
            // at version 3 and B at version 5 give {"A":3,"B":5}, while an empty list gives {}.
            jsonModuleVersion.append("\"").append(module.code).append("\":").append(module.zipVersion);
        }
        jsonModuleVersion.append("}");

        URL url = new URL(getBaseUrl() + "modulesTotalSize/2");
        // This request sends only the device id, not the full client info query.
        String httpBody = "modulesVersion=" + URLEncoder.encode(jsonModuleVersion.toString(), "UTF-8") + "&" +
                "muid=" + URLEncoder.encode(muid, "UTF-8");

        String data;
        try {
            data = readResponse(url, httpBody, false);
        } catch (PurchaseException e) {
            String error = "Modules Sizes, InvalidServerResponse : " + e.getMessage() + ", tracked: " + e.isFatal();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;

            return new ModulesSizeResult(result, 0);
        }

        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(data);

        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
        };
        // The reply is read as plain JSON because readResponse was called with jsonResponse false.
        HashMap<String, Object> json = mapper.readValue(parser, typeRef);

        Object dataValue = json.get("data");
        if (dataValue == null) {
            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
            result.exception = new PurchaseException(result.message, "Invalid server response: missing data for module total size", null, true, url);
            return new ModulesSizeResult(result, 0);
        }

        Long totalSize;
        // Jackson yields Integer for values that fit in an int and Long for larger ones. A string
        // is parsed with Long.valueOf, which throws NumberFormatException for text like "12kb",
        // and any other type, such as a Double, ends in IllegalStateException.
        if (dataValue instanceof Integer) {
            totalSize = ((Integer) dataValue).longValue();
        } else if (dataValue instanceof Long) {
            totalSize = ((Long) dataValue);
        } else if (dataValue instanceof String) {
            totalSize = Long.valueOf((String) dataValue);
        } else {
            throw new IllegalStateException("Invalid modules total size type: " + dataValue);
        }

        result.success = true;
        result.message = null;
        result.exception = null;
        return new ModulesSizeResult(result, totalSize);
    }

    public static class AvailableSubscription {
        public ServerResult result = null;
        public String productId = null;

        public AvailableSubscription(ServerResult result, String productId) {
            this.result = result;
            this.productId = productId;
        }
    }

    /**
     * Asks the server which subscription product to offer and accepts the answer only when the
     * echoed nonce matches and the RSA signature over the nonce and product id verifies against
     * UserSession's public key. Each rejected case returns a failed result with a null productId.
     * A key or algorithm problem throws IllegalStateException instead.
     */
    public static AvailableSubscription getAvailableSubscription() throws IOException {
        ServerResult result = new ServerResult();
        URL url = new URL(getBaseUrl() + "getavailablesubscription/2");
        int nonce = new SecureRandom().nextInt();
        String httpBody = "nonce=" + nonce + "&" +
                getClientInfoQuery();

        String data;
        try {
            data = readResponse(url, httpBody, false);
        } catch (PurchaseException e) {
            String error = "AvailableSubscription, InvalidServerResponse : " + e.getMessage() + ", tracked: " + e.isFatal();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;

            return new AvailableSubscription(result, null);
        }

        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(data);

        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
        };
        HashMap<String, Object> json = mapper.readValue(parser, typeRef);

        // The echoed nonce must arrive as a JSON string equal to the decimal form of the sent int,
        // for example "-42"; a missing or different value is treated as an invalid response.
        String receivedNonce = (String) json.get("nonce");
        if (receivedNonce == null || !receivedNonce.equals(String.valueOf(nonce))) {
            final String error = "Invalid nonce in getavailablesubscription : " + receivedNonce + ":" + nonce;

            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
            result.exception = new PurchaseException(result.message, "Invalid nonce from server (" + receivedNonce + ":" + nonce + ")", null, true, null);
            return new AvailableSubscription(result, null);
        }

        Map data2;
        try {
            Object data2Value = json.get("data");
            // A data value that is not a JSON object becomes null here and is then handled as
            // missing data below.
            data2 = data2Value instanceof Map ? (Map) data2Value : null;
        } catch (Exception e) {
            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
            result.exception = new PurchaseException(result.message, "Invalid server response: invalid data for available subscription", null, true, url);
            return new AvailableSubscription(result, null);
        }
        if (data2 == null) {
            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
            result.exception = new PurchaseException(result.message, "Invalid server response: missing data for available subscription", null, true, url);
            return new AvailableSubscription(result, null);
        }

        String prod = (String) data2.get("productID");
        String sign = (String) data2.get("signature");
        String nreason = (String) data2.get("error");

        AvailableSubscription result2;

        // Because && binds tighter than ||, the reply fails when prod is missing, when sign is
        // missing, or when error is non-empty; an empty error string counts as no error.
        if (prod == null || sign == null || nreason != null && !"".equals(nreason)) {
            result.success = false;
            // A server error text is shown as the message when present, even an empty one; for
            // example prod missing with error "" gives message "".
            result.message = nreason != null ? nreason : FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
            result.exception = new PurchaseException(result.message, "Invalid server response: missing productID or signature for available subscription", null, true, url);
            result2 = new AvailableSubscription(result, null);
        } else {
            try {
                // The signed payload is the nonce, "|-MP", a pound sign and the product id, so
                // nonce 7 with product "sub" gives "7|-MP£sub".
                String data22 = nonce + "|-MP" + '£' + prod;
                byte[] publicKeyBytes = Base64.decode(UserSession.getPublicKeyString(), 0);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(publicKey);
                // getBytes uses the platform default charset, which is UTF-8 on Android, so the
                // pound sign contributes two bytes and the server must sign the same encoding.
                signature.update(data22.getBytes());
                boolean verification = signature.verify(Base64.decode(sign, 0));

                if (!verification) {
                    result.success = false;
                    result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
                    result.exception = new PurchaseException(result.message, "Invalid server response: invalid signature for available subscription", null, true, url);
                    return new AvailableSubscription(result, null);
                }
            } catch (GeneralSecurityException e) {
                Log.e("WebGateway", "Unknown exception : ", e);
                throw new IllegalStateException("Unknown exception", e);
            }

            result.success = true;
            result.message = null;
            result.exception = null;
            result2 = new AvailableSubscription(result, prod);
        }

        return result2;
    }

    /**
     * Shared outcome holder: success defaults to false, and message holds an exception code,
     * server text, localized error or raw path depending on the failing step. exception is set on
     * most failures, and preventSubscription is only ever set by login.
     */
    public static class ServerResult {
        public boolean success = false;
        public String message = null;
        public PurchaseException exception = null;
        public boolean preventSubscription = false;
    }

    public interface ProgressListener {
        /**
         * Receives the overall percent, the running byte count across all modules, and the
         * caller's estimated grand total.
         */
        public void onProgress(Integer percent, Long downloaded, Long total);
    }

    public static class DownloadResult {
        public ServerResult result = null;
        /**
         * This is the caller's running total, including earlier modules, not just the bytes of
         * this module.
         */
        public long bytesDownloaded = 0;

        public DownloadResult(ServerResult result, long bytesDownloaded) {
            this.result = result;
            this.bytesDownloaded = bytesDownloaded;
        }
    }

    /**
     * Asks the server for the module's archive URL, downloads it with a GET into a temporary file,
     * and then renames that file to the module's zip path. currentTotalSize and estimatedTotalSize
     * let a caller that loops over several modules report combined progress. Every failure returns
     * currentTotalSize unchanged, so bytes partly read for this module are not added to the
     * caller's total.
     */
    public static DownloadResult downloadModule(ModuleQueries.ModuleInfo moduleInfo, ProgressListener progressListener, long currentTotalSize, long estimatedTotalSize) throws MissingStorageException, IOException {
        ServerResult result = new ServerResult();
        String muid = FensaTorApplication.getAndroidId();

        URL url = new URL(getBaseUrl() + "dataurlfromname/2");
        String httpBody = "EAVersion=" + moduleInfo.zipVersion + "&" +
                "muid=" + URLEncoder.encode(muid, "UTF-8") + "&" +
                "moduleName=" + URLEncoder.encode(moduleInfo.code, "UTF-8");

        String data;
        try {
            // With jsonResponse true the reply is decrypted and inflated before it comes back here
            // as text.
            data = readResponse(url, httpBody, true);
        } catch (PurchaseException e) {
            String error = "InvalidServerResponse : " + e.getMessage();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;

            return new DownloadResult(result, currentTotalSize);
        }

        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(data);
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<ArrayList<Map<String, Object>>> typeRef = new TypeReference<ArrayList<Map<String, Object>>>() {
        };
        // The decrypted text must be a JSON array; only the first element's zip_src is used, and
        // an empty array throws IndexOutOfBoundsException out of this method.
        ArrayList<Map<String, Object>> dataArray = mapper.readValue(parser, typeRef);
        Map<String, Object> data2 = dataArray.get(0);
        String v = (String) data2.get("zip_src");

        if (v == null) {
            Log.e("WebGateway", "Invalid server response");
            result.success = false;
            result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
            result.exception = new PurchaseException(result.message, "Invalid server response for module: " + moduleInfo.code, null, true, url);
            return new DownloadResult(result, currentTotalSize);
        }

        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        int responseCode;
        long totalRead;

        try {
            // A null body makes openConnection issue a GET for the archive URL, with the same
            // three-attempt retry.
            connection = connectWithRetry(new URL(v), null);
        } catch (PurchaseException e) {
            String error = "Download modules, InvalidServerResponse : " + e.getMessage();
            result.success = false;
            result.message = e.getCode();
            result.exception = e;
            return new DownloadResult(result, currentTotalSize);
        }

        totalRead = currentTotalSize;

        try {
            responseCode = connection.getResponseCode();
            try {
                // The failure is logged with the status code and rethrown, and the finally block
                // still disconnects.
                inputStream = new BufferedInputStream(connection.getInputStream(), 8 * 1024);
            } catch (IOException e) {
                Log.e("WebGateway", "Couldn't get response from server : " + responseCode);
                throw e;
            }

            File file = ModuleManager.getModuleTmpFile(moduleInfo.code);
            // A null temp file means no storage location is available, which surfaces as
            // MissingStorageException rather than a failed result.
            if (file == null) {
                throw new MissingStorageException();
            }

            // Any leftover from an earlier attempt is removed before writing starts.
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            outputStream = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);

            long lastTime = System.nanoTime();
            byte[] buffer = new byte[8 * 1024];
            int count = 0;

            // The first read is separate so that its failure can be reported as a failure to start
            // reading, distinct from a failure partway through.
            try {
                count = inputStream.read(buffer);
            } catch (IOException e) {
                String error2 = "Fail to start reading data: " + e.getMessage();
                result.success = false;
                result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
                result.exception = new PurchaseException(result.message, "Fail to start reading data [" + moduleInfo.code + "] (" + e.getClass() + " => " + e.getMessage() + ")", e, responseCode, true, url);
                return new DownloadResult(result, currentTotalSize);
            }

            while (count != -1) {
                totalRead += count;
                // The percent covers all modules so far, for example 2500 read of an estimated
                // 10000 gives 25; it can pass 100 when the estimate is low.
                int percent = (int) Math.floor((double) totalRead / estimatedTotalSize * 100.0);
                long nanoTime = System.nanoTime();

                // report progress at most once per second
                if (nanoTime - lastTime > 1000000000L) {
                    // Because of this throttle, the last chunks are often not reported, and no
                    // final callback follows the loop.
                    if (progressListener != null) {
                        progressListener.onProgress(percent, totalRead, estimatedTotalSize);
                    }

                    lastTime = nanoTime;
                }

                outputStream.write(buffer, 0, count);

                try {
                    count = inputStream.read(buffer);
                } catch (IOException e) {
                    String error3 = "Fail to read data: " + e.getMessage();
                    result.success = false;
                    result.message = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);
                    result.exception = new PurchaseException(result.message, "Fail to read data [" + moduleInfo.code + "] (" + e.getClass() + " => " + e.getMessage() + ")", e, responseCode, true, url);
                    return new DownloadResult(result, currentTotalSize);
                }
            }

            // The zip path is replaced only after the whole stream has been read, so a failed
            // download never overwrites an existing archive.
            File target = ModuleManager.getModuleZipFile(moduleInfo.code);
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }

            // A failed rename is reported to analytics, and the result message is the raw path
            // text with no exception attached.
            if (!file.renameTo(target)) {
                String error4 = "Couldn't rename downloaded temporary file: " + file.getAbsolutePath() + " => " + target.getAbsolutePath();
                Log.e("WebGateway", error4);

                FensaTorApplication.getAnalytics().reportError(error4, false, moduleInfo.code);

                result.success = false;
                result.message = error4;
                result.exception = null;

                return new DownloadResult(result, currentTotalSize);
            }

            result.success = true;

            return new DownloadResult(result, totalRead);
        } finally {
            // Runs for every return above, including early failures, closing output, input and
            // connection in that order and ignoring errors from each.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Sends the body and returns the reply as one string built from its lines joined without line
     * breaks. When jsonResponse is true, the reply must be a JSON object whose data string is
     * base64 of AES-CBC encrypted, zlib-compressed text, and the inflated text is returned
     * instead. Connection and read failures become PurchaseException; JSON parse and inflate
     * errors propagate as IOException.
     */
    public static String readResponse(URL url, String httpBody, boolean jsonResponse) throws PurchaseException, IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        int responseCode = -1;

        try {
            connection = connectWithRetry(url, httpBody);

            String line;
            String data;
            try {
                // The status is read first so it can be logged if getting the stream fails.
                responseCode = connection.getResponseCode();
                // InputStreamReader uses the default charset, which is UTF-8 on Android.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
            } catch (IOException e) {
                Log.e("WebGateway", "Couldn't get reponse from server :" + responseCode + " : " + e.getClass());
                throw new PurchaseException(FensaTorApplication.getAppContext().getString(R.string.invalid_server_response), "Fail to get response [" + responseCode + "]", e, null, true, url);
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // ignore
                }
                // Clearing the reference keeps the finally block from disconnecting a second time
                // after a successful read.
                connection = null;
            }

            if (jsonResponse) {
                JsonFactory factory = new JsonFactory();
                JsonParser parser = factory.createParser(data);

                ObjectMapper mapper = new ObjectMapper();
                TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
                };
                HashMap<String, Object> json = mapper.readValue(parser, typeRef);

                String dataString;
                try {
                    // A data value that is not a string fails this cast and is reported as an
                    // unknown server response.
                    dataString = (String) json.get("data");
                } catch (Exception e) {
                    Log.e("WebGateway", "Unknown server response");
                    throw new PurchaseException(FensaTorApplication.getAppContext().getString(R.string.invalid_server_response),
                            "Unknown server response: invalid data in encrypted webservice",
                            e, responseCode, true, url);
                }

                if (dataString == null) {
                    Log.e("WebGateway", "Invalid server response");
                    throw new PurchaseException(FensaTorApplication.getAppContext().getString(R.string.invalid_server_response), "Invalid server response: missing data in encrypted webservice", responseCode, true, url);
                }

                // Decrypt, then inflate
                byte[] mask = "KEY_PLACEHOLDER_".getBytes();
                byte[] vi = "IV_PLACEHOLDER__".getBytes();
                // Flag 0 is Base64.DEFAULT, which accepts line breaks in the encoded text.
                byte[] bstr = Base64.decode(dataString, 0);
                byte[] dataDecrypted;

                try {
                    SecretKeySpec sks = new SecretKeySpec(mask, "AES");
                    // A wrong key or corrupted data usually raises BadPaddingException, a
                    // GeneralSecurityException, so it surfaces as an unchecked
                    // IllegalStateException and not as a PurchaseException.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(vi));
                    dataDecrypted = cipher.doFinal(bstr);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }

                // InflaterInputStream expects zlib-wrapped data; a bad stream raises ZipException
                // from readLine, which propagates as an IOException.
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(new InflaterInputStream(new ByteArrayInputStream(dataDecrypted))));
                StringBuilder sb2 = new StringBuilder();

                while ((line = reader2.readLine()) != null) {
                    sb2.append(line);
                }
                reader2.close();

                data = sb2.toString();
            }

            return data;
        } finally {
            // still set only when the response could not be read
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Makes up to three openConnection attempts, sleeping two seconds after the first and second
     * failures, and rethrows the third failure. The sleep's interruption is ignored, so the
     * retries continue. In the worst case a call waits for three connect and read timeouts plus
     * four seconds of sleep.
     */
    protected static HttpURLConnection connectWithRetry(URL url, String httpBody) throws PurchaseException {
        HttpURLConnection connection = null;
        PurchaseException lastException = null;

        // connect to server
        for (int i = 1; connection == null && i <= 3; i++) {
            try {
                connection = openConnection(url, httpBody);
            } catch (PurchaseException e) {
                lastException = e;
                connection = null;

                if (i == 3) {
                    throw lastException;
                } else {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e2) {
                        // ignore
                    }
                }
            }
        }

        return connection;
    }

    /**
     * Opens and sends one request and returns the connection only for a 2xx status, leaving the
     * caller to read the body and disconnect. Non-2xx statuses and IOExceptions both disconnect
     * and then become PurchaseException, which connectWithRetry treats as retryable.
     */
    protected static HttpURLConnection openConnection(URL url, String httpBody) throws PurchaseException {
        HttpURLConnection connection = null;
        Integer responseCode = null;
        String responseMessage = null;

        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(10000);
            connection.setUseCaches(false);
            // Connection: close asks the server not to keep the socket alive, matching the
            // disconnect each caller performs after one request.
            connection.setRequestProperty("Connection", "close");

            // A body means a form POST, while a null body means a GET, which is how module archive
            // downloads are fetched.
            if (httpBody != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/plain");
            }

            connection.setRequestProperty("charset", "utf-8");

            connection.connect();

            if (httpBody != null) {
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                try {
                    // writeBytes keeps only the low byte of each char, so the body arrives intact
                    // only while it is ASCII, which url-encoded values are.
                    output.writeBytes(httpBody);
                    output.flush();
                } finally {
                    try {
                        output.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            responseCode = connection.getResponseCode();

            // Any status outside 200 to 299 fails, so a 204 passes while a 304 or 404 does not.
            if (responseCode < 200 || responseCode >= 300) {
                responseMessage = connection.getResponseMessage();
                Log.e("WebGateway", "Fail to connect: " + responseCode + " => " + responseMessage);

                try {
                    connection.disconnect();
                } catch (Exception e2) {
                    // ignore
                }

                throw new PurchaseException(FensaTorApplication.getAppContext().getString(R.string.invalid_server_response), "Connection fail [" + responseCode + ":" + responseMessage + "]", responseCode, true, url);
            }

            return connection;
        } catch (IOException e) {
            // Both values are reset so the log below never shows a status from before the
            // IOException.
            responseCode = null;
            responseMessage = null;
            if (connection != null) {
                try {
                    // Reading the status after a failure can throw again, so these values stay
                    // null in that case.
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                } catch (Exception e3) {
                    // ignore
                }

                try {
                    connection.disconnect();
                } catch (Exception e4) {
                    // ignore
                }
            }
            Log.e("WebGateway", "Fail to connect: " + responseCode + " => " + responseMessage);
            throw new PurchaseException(FensaTorApplication.getAppContext().getString(R.string.invalid_server_response), "Fail to connect [" + responseCode + ":" + responseMessage + "]", e, null, true, url);
        }
    }
}
