/*
 * Keeps one current UserSession in a static field, read lazily from the user database and replaced
 * only by persistSession or logout, both under the class lock. A login answer goes through
 * parseResponse, which fills a new instance and checks any premium state against its signature;
 * persistSession then writes it and makes it current. On restore the state is rebuilt from the
 * saved signature rather than read from the row. Access checks combine that state with the
 * module's pack and the legacy purchases known to PurchaseVerifier.
 */
package fensator.library.session;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.exceptions.PurchaseException;
import fensator.library.storage.tables.UserTable;

import java.util.Date;
import java.util.HashMap;

/**
 * The signed-in user, as the server's session answer describes it and as the user database keeps
 * it. There is always a current session: when nobody is signed in it is a guest session, which is
 * never saved.
 */
public class UserSession {

    /**
     * What the user may see of a module. FREE: a free module. PREMIUM: a premium user, who sees
     * everything. LEGACY: a module of a pack bought on this device (PurchaseVerifier). LIMITED:
     * anything else, shown behind the premium dialog with its labels hidden.
     */
    public enum AccessLevel {
        FREE,
        PREMIUM,
        LIMITED,
        LEGACY
    }

    /**
     * What changed the session, as passed to LoginCallback.
     */
    public enum LoginSource {
        LOGGED,
        REGISTERED,
        LOGOUT,
        SUBSCRIBED,
        RESTORED
    }

    /**
     * GUEST: nobody signed in. MEMBER: an account without premium. PREMIUM: premium on the account
     * (an institution's among others). PREMIUM_IN_APP: premium bought through the app's store.
     */
    public enum UserState {
        GUEST,
        MEMBER,
        PREMIUM,
        PREMIUM_IN_APP
    }

    /**
     * Told by the screens that change the session. licensed is true when the change went through.
     */
    public interface LoginCallback {
        void onLicenseChanged(LoginSource source, boolean licensed);
    }

    /**
     * The legacy packs, in the order the profile lists them: head and neck, thorax abdomen and
     * pelvis, musculoskeletal. They are the product ids PurchaseVerifier matches to the module
     * packs R_1, R_2 and R_3.
     */
    public static final String PRODUCT_ID_1 = PurchaseVerifier.PRODUCT_R1;
    public static final String PRODUCT_ID_2 = PurchaseVerifier.PRODUCT_R2;
    public static final String PRODUCT_ID_3 = PurchaseVerifier.PRODUCT_R3;

    /**
     * The product numbers of the session answer ("access002", "signatureReceipt002" ...) that
     * PurchaseVerifier.verifyServerPurchases knows: 2, 3 and 4.
     */
    private static final int[] SERVER_PRODUCTS = {2, 3, 4};

    /**
     * The value of module.pack that marks a free module.
     */
    private static final String FREE_PACK = "FREE";

    /**
     * How long an institution session stays premium after the institution was first found not to
     * grant it any more: 30 days.
     */
    private static final long INSTITUTION_CHECK_MAX_AGE = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Keys in the default preferences: the login and password a passive logout leaves for the
     * profile, and the time of the first failed institution check.
     */
    private static final String PREF_SAVED_INFO1 = "user_session_saved_info1";
    private static final String PREF_SAVED_INFO2 = "user_session_saved_info2";
    private static final String PREF_INSTITUTION_CHECK_TIME = "user_session_institution_check_time";

    /**
     * Read and replaced only under the class lock, by getInstance, logout and persistSession.
     */
    private static UserSession instance = null;

    private Integer userId = null;
    private String name = null;
    private String email = null;
    private String info1 = null;
    private String info2 = null;
    private String token = null;
    // Seconds since 1970, as the server sends them; null when the session has no end.
    private Long expire = null;
    /**
     * time, nonce and signature belong together: a premium state holds only if the signature
     * checks against these two values.
     */
    private Long time = null;
    private String nonce = null;
    private String signature = null;
    private String provider = null;
    private boolean institution = false;
    private UserState userState = UserState.GUEST;
    private String serverMessage = null;

    public UserSession() {
    }

    /**
     * The current session: the one saved in the user database, else a guest session. It is read
     * from the database once and then kept until the next persistSession or logout.
     */
    public static synchronized UserSession getInstance() {
        // Filled on first use, so the user database is read at most once until a logout or
        // persistSession replaces the instance.
        if (instance == null) {
            instance = restoreSession();
        }
        return instance;
    }

    public static boolean isPremium() {
        UserState state = getInstance().getUserState();
        return state == UserState.PREMIUM || state == UserState.PREMIUM_IN_APP;
    }

    public static boolean isGuest() {
        return getInstance().getUserState() == UserState.GUEST;
    }

    public static UserState getCurrentState() {
        return getInstance().getUserState();
    }

    /**
     * Premium users see every module. Anyone else sees the free modules, and the modules of a legacy
     * pack bought on this device. A null module id (no module open) gives LIMITED to non-premium
     * users.
     */
    public static AccessLevel getAccessLevel(Integer moduleId) {
        // Checked first, so premium users never cause a database query. Example: a non-premium
        // user gets FREE on a module whose pack is FREE, LEGACY on a module from a pack bought on
        // the device, and LIMITED otherwise.
        if (isPremium()) {
            return AccessLevel.PREMIUM;
        }
        if (moduleId == null) {
            return AccessLevel.LIMITED;
        }
        if (isFreeDocument(moduleId)) {
            return AccessLevel.FREE;
        }
        // The pack lookup is skipped when no purchase is stored at all.
        if (PurchaseVerifier.hasAnyPurchase() && PurchaseVerifier.hasLegacyPurchase(moduleId)) {
            return AccessLevel.LEGACY;
        }
        return AccessLevel.LIMITED;
    }

    /**
     * A module is free when its pack in the content database is FREE_PACK. An unknown module is not
     * free.
     */
    public static boolean isFreeDocument(int moduleId) {
        Cursor cursor = ModuleQueries.moduleById(FensaTorApplication.getDatabase(), moduleId);
        try {
            if (cursor.moveToNext()) {
                // A module whose pack is null is not free either.
                int packColumn = cursor.getColumnIndex("pack");
                return !cursor.isNull(packColumn) && FREE_PACK.equals(cursor.getString(packColumn));
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Logs out a session that is no longer valid: its premium has passed its expire date, or it is
     * an institution session whose institution has not granted it for longer than
     * INSTITUTION_CHECK_MAX_AGE (see saveInstitutionCheckTime). The activity, when it is a
     * LoginCallback, is told of the logout.
     */
    public static void checkPassiveLogout(Activity activity) {
        UserSession session = getInstance();
        // A guest has nothing that can expire.
        if (session.getUserState() == UserState.GUEST) {
            return;
        }

        long now = System.currentTimeMillis();
        Date expireDate = session.getExpireDate();
        // expire is in seconds and getExpireDate turns it into milliseconds; a session without an
        // expire never ends this way.
        boolean expired = expireDate != null && expireDate.getTime() < now;

        boolean institutionExpired = false;
        if (session.isInstitution()) {
            long checkTime = FensaTorApplication.getPreferences().getLong(PREF_INSTITUTION_CHECK_TIME, 0L);
            // A check time of 0 means none is stored, so the institution cannot expire before
            // saveInstitutionCheckTime runs. The limit is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000
            // ms, above the int maximum of 2,147,483,647, hence the long literals. Example: a
            // check 31 days ago is 2,678,400,000 ms old, which is over the limit, so the session
            // is logged out.
            institutionExpired = checkTime > 0L && now - checkTime > INSTITUTION_CHECK_MAX_AGE;
        }

        if (expired || institutionExpired) {
            // Passive, so the login and password stay saved for the profile to offer again.
            logout(true);
            // The callback gets LOGOUT with licensed true, meaning the logout went through.
            if (activity instanceof LoginCallback) {
                ((LoginCallback) activity).onLicenseChanged(LoginSource.LOGOUT, true);
            }
        }
    }

    /**
     * Ends the session: the saved user, the legacy purchases it brought and the institution check
     * time are deleted, and a guest session becomes current. A passive logout (one the user did not
     * ask for) keeps the login and password as saved info, which the profile offers again; a
     * logout the user asked for clears it.
     */
    public static synchronized void logout(boolean passive) {
        UserSession session = getInstance();
        // A passive logout of a guest neither saves nor clears anything, so info saved by an
        // earlier session stays as it was.
        if (passive && session.getUserState() != UserState.GUEST) {
            FensaTorApplication.getPreferences().edit()
                    .putString(PREF_SAVED_INFO1, session.getInfo1())
                    .putString(PREF_SAVED_INFO2, session.getInfo2())
                    .apply();
        } else if (!passive) {
            clearSavedInfo();
        }

        // These removals run for every state, a guest included.
        UserTable.deleteUser(FensaTorApplication.getSecondaryDatabase());
        PurchaseVerifier.removePurchase(PRODUCT_ID_1);
        PurchaseVerifier.removePurchase(PRODUCT_ID_2);
        PurchaseVerifier.removePurchase(PRODUCT_ID_3);
        FensaTorApplication.getPreferences().edit().remove(PREF_INSTITUTION_CHECK_TIME).apply();

        // A fresh instance is a guest: its fields start null and its state is GUEST.
        instance = new UserSession();
    }

    /**
     * Records that an automatic login found the institution no longer granting premium. Only the
     * first such check is kept, so checkPassiveLogout counts from it; persistSession clears it.
     */
    public static void saveInstitutionCheckTime() {
        // Example: failures on day 0 and day 10 keep the day 0 time, so the logout comes 30 days
        // after day 0.
        if (!FensaTorApplication.getPreferences().contains(PREF_INSTITUTION_CHECK_TIME)) {
            FensaTorApplication.getPreferences().edit()
                    .putLong(PREF_INSTITUTION_CHECK_TIME, System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * The public key the server's signatures are checked with. The maker's key is not part of this
     * source tree, so this returns an empty key: no key can be built from it, and no signature ever
     * verifies under it (PurchaseVerifier.verifySignature and WebGateway fail with their
     * IllegalStateException instead).
     */
    public static String getPublicKeyString() {
        return "";
    }

    public static String getSavedInfo1() {
        // Null when nothing is saved.
        return FensaTorApplication.getPreferences().getString(PREF_SAVED_INFO1, null);
    }

    public static String getSavedInfo2() {
        return FensaTorApplication.getPreferences().getString(PREF_SAVED_INFO2, null);
    }

    public static void clearSavedInfo() {
        FensaTorApplication.getPreferences().edit()
                .remove(PREF_SAVED_INFO1)
                .remove(PREF_SAVED_INFO2)
                .apply();
    }

    /**
     * Fills this session from the server's session answer (a JSON object) to a login or register
     * request sent with the given login, password and nonce. A non-empty "error" is the server's
     * refusal and becomes the exception's message. A premium state counts only with a "signature"
     * that verifies; the legacy packs go through PurchaseVerifier.verifyServerPurchases. The
     * current session is not changed until persistSession.
     */
    public void parseResponse(String json, String login, String pwd, String nonce) throws PurchaseException {
        // The localized text shared by every invalid-answer exception below.
        String invalidResponse = FensaTorApplication.getAppContext().getString(R.string.invalid_server_response);

        HashMap<String, Object> values;
        try {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(json);
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };
            // Any parse problem, whether malformed JSON or a top-level value that is not an
            // object, becomes the invalid-response exception below.
            values = mapper.readValue(parser, typeRef);
        } catch (Exception e) {
            throw new PurchaseException(invalidResponse, "Invalid session response: " + e.getMessage(), e, null, true, null);
        }
        // A JSON null answer parses to a null map.
        if (values == null) {
            throw new PurchaseException(invalidResponse, "Invalid session response: empty", null, true, null);
        }

        String error = stringValue(values.get("error"));
        // An empty "error" counts as no error.
        if (error != null && error.length() > 0) {
            throw new PurchaseException(error, "Server refused the session: " + error, null, false, null);
        }

        // Accepts a number or a numeric string, such as 12 or "12"; anything else gives null and
        // makes the answer invalid.
        Long uid = longValue(values.get("userId"));
        UserState state;
        try {
            // A missing state makes valueOf throw on null, and an unknown name throws as well;
            // both leave state null.
            state = UserState.valueOf(stringValue(values.get("state")));
        } catch (Exception e) {
            state = null;
        }
        // The server may not hand out a guest session: a login answer must carry an account id and
        // a real state.
        if (uid == null || state == null || state == UserState.GUEST) {
            throw new PurchaseException(invalidResponse, "Invalid session response: missing userId or state", null, true, null);
        }

        // The fields are filled before the checks that follow, so an instance whose parse threw
        // holds part of an answer and must not be persisted.
        this.userId = uid.intValue();
        this.name = stringValue(values.get("name"));
        this.email = stringValue(values.get("email"));
        // The login and password are kept as given, so a later passive logout can save them.
        this.info1 = login;
        this.info2 = pwd;
        this.token = stringValue(values.get("token"));
        this.expire = longValue(values.get("expire"));
        this.time = longValue(values.get("time"));
        // The nonce is the one sent with the request, not one read from the answer, so a signature
        // made for another request fails to verify.
        this.nonce = nonce;
        this.signature = stringValue(values.get("signature"));
        this.provider = stringValue(values.get("provider"));
        Long institutionValue = longValue(values.get("institution"));
        // Only the value 1, as a number or a numeric string, marks an institution.
        this.institution = institutionValue != null && institutionValue == 1L;
        this.serverMessage = stringValue(values.get("message"));

        // A premium state without a signature is a member; one with a signature that fails is an
        // invalid answer.
        if (state != UserState.MEMBER && this.signature != null) {
            // The state here is PREMIUM or PREMIUM_IN_APP, since MEMBER takes the other branch and
            // GUEST was rejected above.
            if (!verifyState(state, this.nonce, this.time, this.signature)) {
                throw new PurchaseException(invalidResponse, "Invalid server signature for state: " + state, null, true, null);
            }
        } else {
            state = UserState.MEMBER;
            // Dropping the signature makes the saved row restore as a member as well.
            this.signature = null;
        }
        this.userState = state;

        // Each product is checked against the request nonce and the answer's time; an
        // IllegalStateException for any one of them rejects the whole answer.
        for (int product : SERVER_PRODUCTS) {
            try {
                PurchaseVerifier.verifyServerPurchases(values, product, nonce, this.time);
            } catch (IllegalStateException e) {
                throw new PurchaseException(invalidResponse, "Could not verify product: " + product, e, null, true, null);
            }
        }
    }

    /**
     * Saves this session in the user database and makes it the current session. A new session also
     * starts with no institution check time.
     */
    public void persistSession() {
        // Null name, login, password and token are stored as empty text, while email, nonce,
        // signature and provider go in as they are. Example: a null login is saved as "" and read
        // back as null by restoreSession's nullIfEmpty, but a null name comes back as "".
        UserTable.insertUser(FensaTorApplication.getSecondaryDatabase(),
                userId, emptyIfNull(name), email, emptyIfNull(info1), emptyIfNull(info2), emptyIfNull(token),
                expire, time, nonce, signature, provider, institution);
        FensaTorApplication.getPreferences().edit().remove(PREF_INSTITUTION_CHECK_TIME).apply();

        // Uses the same lock as getInstance and logout, so a reader sees either the old session or
        // the new one.
        synchronized (UserSession.class) {
            instance = this;
        }
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public boolean isInstitution() {
        return institution;
    }

    public UserState getUserState() {
        return userState;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The end of the session's premium, or null when it has none.
     */
    public Date getExpireDate() {
        // Example: an expire of 3600 becomes 3,600,000 ms.
        return (expire != null) ? new Date(expire * 1000L) : null;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * The login the session was opened with, or null (guest, or a session opened without one).
     */
    public String getInfo1() {
        return info1;
    }

    /**
     * The password the session was opened with, or null.
     */
    public String getInfo2() {
        return info2;
    }

    /**
     * The server's user id; 0 for the guest session, which has no account.
     */
    public Integer getUserId() {
        // A guest's userId field is null, so 0 is returned in its place.
        return (userState == UserState.GUEST) ? Integer.valueOf(0) : userId;
    }

    /**
     * Reads the saved user row. The state is not stored: a saved signature is checked again for
     * each premium state, and a session without a valid one is a member.
     */
    private static UserSession restoreSession() {
        UserSession session = new UserSession();
        Cursor cursor = UserTable.queryUser(FensaTorApplication.getSecondaryDatabase());
        try {
            // No saved row, so the new instance stays a guest.
            if (!cursor.moveToNext()) {
                return session;
            }
            session.userId = cursor.getInt(cursor.getColumnIndex("uid"));
            session.name = cursor.getString(cursor.getColumnIndex("name"));
            session.email = cursor.getString(cursor.getColumnIndex("mail"));
            // The empty text persistSession stored for a null value turns back into null here.
            session.info1 = nullIfEmpty(cursor.getString(cursor.getColumnIndex("inf1")));
            session.info2 = nullIfEmpty(cursor.getString(cursor.getColumnIndex("inf2")));
            session.token = cursor.getString(cursor.getColumnIndex("token"));
            int expireColumn = cursor.getColumnIndex("expire");
            session.expire = cursor.isNull(expireColumn) ? null : cursor.getLong(expireColumn);
            int timeColumn = cursor.getColumnIndex("time");
            session.time = cursor.isNull(timeColumn) ? null : cursor.getLong(timeColumn);
            session.nonce = cursor.getString(cursor.getColumnIndex("nonce"));
            session.signature = cursor.getString(cursor.getColumnIndex("signature"));
            session.provider = cursor.getString(cursor.getColumnIndex("provider"));
            int institutionColumn = cursor.getColumnIndex("isInstitution");
            session.institution = !cursor.isNull(institutionColumn) && cursor.getInt(institutionColumn) == 1;

            // Member unless the signature proves more, since the row does not hold the state the
            // server sent.
            session.userState = UserState.MEMBER;
            if (session.signature != null) {
                // PREMIUM_IN_APP is tried before PREMIUM, and the first state whose check passes
                // is kept.
                if (verifyState(UserState.PREMIUM_IN_APP, session.nonce, session.time, session.signature)) {
                    session.userState = UserState.PREMIUM_IN_APP;
                } else if (verifyState(UserState.PREMIUM, session.nonce, session.time, session.signature)) {
                    session.userState = UserState.PREMIUM;
                }
            }
            return session;
        } finally {
            cursor.close();
        }
    }

    /**
     * The server signs a premium state like a product: the state's name in the product slot of
     * PurchaseVerifier.verifySignature, with the request nonce and the answer's time. A key that
     * cannot be used counts as a failed check.
     */
    private static boolean verifyState(UserState state, String nonce, Long time, String signature) {
        try {
            return PurchaseVerifier.verifySignature(state.name(), nonce, time, signature);
        } catch (IllegalStateException e) {
            Log.w("UserSession", "Could not verify the session state: " + e.getMessage());
            return false;
        }
    }

    private static String stringValue(Object value) {
        // Any non-null value becomes text; for example, the number 42 becomes "42".
        return (value != null) ? String.valueOf(value) : null;
    }

    private static Long longValue(Object value) {
        if (value instanceof Number) {
            // Fractions are cut off: 3.7 gives 3.
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                // Example: "12" gives 12, while "1.5" or "x" gives null.
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Booleans, lists, maps and null all give null.
        return null;
    }

    private static String emptyIfNull(String value) {
        return (value != null) ? value : "";
    }

    private static String nullIfEmpty(String value) {
        return (value == null || value.length() == 0) ? null : value;
    }
}
