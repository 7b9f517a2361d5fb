/*
 * Checks legacy purchases by verifying RSA signatures and keeps verified records in a table of the
 * secondary database. verifySignature rebuilds the signed text from a user id, the device Android
 * id, a product id and a timestamp. hasStoredPurchase re-verifies a stored record and removes it
 * when it fails. hasLegacyPurchase maps a module's pack key to a product and asks
 * hasStoredPurchase. verifyServerPurchases checks a server response map for one product and
 * inserts the record when it verifies. It removes the stored record when access is absent or any
 * step throws.
 */
package fensator.library.session;

import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.storage.tables.LegacyTable;
import fensator.library.exceptions.PurchaseException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

/**
 * This class is used to check purchases (legacy verification)
 */
public class PurchaseVerifier {

    /**
     * Product identifiers are kept Base64-encoded and decoded once when the class loads;
     * matchesProductKey pairs them with the pack keys R_1, R_2 and R_3.
     */
    public static final String PRODUCT_R1 = new String(Base64.decode("aGVhZG5lY2tfMS4w", Base64.DEFAULT));
    public static final String PRODUCT_R2 = new String(Base64.decode("dGFwXzEuMA==", Base64.DEFAULT));
    public static final String PRODUCT_R3 = new String(Base64.decode("bXNrXzEuMA==", Base64.DEFAULT));

    /**
     * The message joins userId, the Android id, productId and timestamp with no separators, so a
     * null timestamp becomes the text null. A mismatch logs a warning and returns false, while a
     * key or algorithm failure is rethrown as an unchecked IllegalStateException.
     */
    public static boolean verifySignature(String productId, String userId, Long timestamp, String signature) {
        try {
            String message = userId + FensaTorApplication.getAndroidId() + productId + timestamp;

            byte[] publicKeyBytes = Base64.decode(UserSession.getPublicKeyString(), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);

            // getBytes uses the platform default charset, which on Android is UTF-8.
            sig.update(message.getBytes());

            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            } else {
                Log.w("LegacyPurchase", "Invalid product signature!");
                return false;
            }
        } catch (GeneralSecurityException e) {
            Log.e("LegacyPurchase", "Unknown exception : ", e);
            throw new IllegalStateException("Unknown exception", e);
        }
    }

    /**
     * Each pack key is checked only against its own product, so any other key, including null,
     * returns false without reading the secondary database.
     */
    private static boolean matchesProductKey(String productKey) {
        return ("R_1".equals(productKey) && hasStoredPurchase(PRODUCT_R1))
            || ("R_2".equals(productKey) && hasStoredPurchase(PRODUCT_R2))
            || ("R_3".equals(productKey) && hasStoredPurchase(PRODUCT_R3));
    }

    /**
     * A missing module row or a null pack column gives false. The cursor is closed in finally, and
     * any error from close is ignored.
     */
    public static boolean hasLegacyPurchase(int moduleId) {
        Cursor versionQuery = ModuleQueries.moduleById(FensaTorApplication.getDatabase(), moduleId);
        try {
            if (versionQuery.moveToNext()) {
                int packColumn = versionQuery.getColumnIndex("pack");
                if (!versionQuery.isNull(packColumn)) {
                    String packKey = versionQuery.getString(packColumn);
                    if (matchesProductKey(packKey))
                        return true;
                }
            }
        } finally {
            try {versionQuery.close();} catch (Exception ignore) {}
        }
        return false;
    }

    /**
     * Only the first row found for the pid is checked, and its stored nonce fills the userId slot
     * of verifySignature. A failed check removes the stored purchase before returning false.
     */
    public static boolean hasStoredPurchase(String pid) {
        Cursor cursor = LegacyTable.queryByPid(FensaTorApplication.getSecondaryDatabase(), pid);

        try {
            if (cursor.moveToNext()) {
                int nonceIndex = cursor.getColumnIndex("nonce");
                int timeIndex = cursor.getColumnIndex("time");
                int signatureIndex = cursor.getColumnIndex("signature");

                String nonce = cursor.getString(nonceIndex);
                long time = cursor.getLong(timeIndex);
                String signature = cursor.getString(signatureIndex);

                if (!verifySignature(pid, nonce, time, signature)) {
                    removePurchase(pid);
                    return false;
                } else
                    return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    public static boolean hasAnyPurchase() {
        return LegacyTable.hasLegacyRows(FensaTorApplication.getSecondaryDatabase());
    }

    public static void removePurchase(String pid) {
        LegacyTable.deleteByPid(FensaTorApplication.getSecondaryDatabase(), pid);
    }

    /**
     * For example, id 3 gives productId 003 and pid PRODUCT_ID_3, and the method reads the keys
     * access003 and signatureReceipt003. Access counts only when its value is the string 1. Any id
     * other than 2, 3 or 4 throws a fatal exception before anything is removed.
     */
    public static void verifyServerPurchases(Map<String, Object> purchaseSignatures, int id, String nonce, Long timestamp) throws PurchaseException {
        // Check the access for the given product
        boolean purchased = false;
        String productId = "00" + id;
        String pid = null;

        // Integer.valueOf drops the 00 prefix, so these comparisons are on the original id.
        if (Integer.valueOf(productId) == 2) pid = UserSession.PRODUCT_ID_1;
        else if (Integer.valueOf(productId) == 3) pid = UserSession.PRODUCT_ID_3;
        else if (Integer.valueOf(productId) == 4) pid = UserSession.PRODUCT_ID_2;
        else throw new PurchaseException(
                FensaTorApplication.getAppContext().getString(R.string.unknown_error),
                "Unknown product: " + productId,
                0, true, null);

        // Any failure here is rethrown unchanged after the stored purchase is removed, including a
        // bad signature or a ClassCastException from a non-string map value.
        try {
            if (purchaseSignatures.containsKey("access" + productId)) {
                if (purchaseSignatures.containsKey("signatureReceipt" + productId)) {
                    String inappKey             = "access" + productId;
                    String inappSignatureKey    = "signatureReceipt" + productId;

                    String val = (String) purchaseSignatures.get(inappKey);
                    if ("1".equals(val)) {
                        purchased = true;
                        String message = "Checking signature : " + productId;
                        val = (String) purchaseSignatures.get(inappSignatureKey);
                        // The caller's nonce fills the userId part of the signed message, the same
                        // slot hasStoredPurchase fills from the stored nonce.
                        if (!verifySignature(pid, nonce, timestamp, val)) {
                            throw new PurchaseException(
                                    FensaTorApplication.getAppContext().getString(R.string.invalid_server_response),
                                    "Invalid server signature for: " + productId,
                                    0, true, null);
                        } else {
                            // Saves the pid, nonce, timestamp and signature so hasStoredPurchase
                            // can re-verify them later.
                            LegacyTable.insertLegacyRecord(
                                    FensaTorApplication.getSecondaryDatabase(),
                                    pid, nonce, timestamp, val);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            removePurchase(pid);
            throw e;
        }
        // This is reached without a throw when the access key is missing, its signature key is
        // missing or its value is not 1, and each of those cases removes the stored purchase.
        if (!purchased) {
            removePurchase(pid);
        }
    }

}
