/*
 * Checks CappingService against the StandInServer. The status passed in the intent must reach the
 * server for this device, and the answer must be left in the service's static fields status,
 * success and message. capping enqueues the work through startCapping and checks the pending job
 * and the service's manifest entry. It then runs onHandleWork itself with the same intent.
 */
package fensator.library.web;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import fensator.library.Accounts;
import fensator.library.Screens;
import fensator.library.application.FensaTorApplication;
import fensator.library.session.UserSession;
import fensator.library.webgateway.WebGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CappingServiceTest {

    private static final String DEVICE = "a_0123456789abcdef";

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        Accounts.newProcess();
        server = Screens.startServer();
        // The address is committed synchronously, so the service reads the test server's address
        // before any request.
        FensaTorApplication.getPreferences().edit().putString("capping_address", server.address()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Enqueues the status through startCapping, then runs the work as the job scheduler would
     * (Robolectric's keeps the job and runs nothing).
     */
    private void capping(String status) throws Exception {
        Intent intent = new Intent().putExtra("status", status);
        CappingService.startCapping(context, intent);
        ComponentName service = new ComponentName(context, CappingService.class);
        // The service must be declared with the job-service bind permission, which JobScheduler
        // requires of a JobService.
        assertEquals(JobService.PERMISSION_BIND, context.getPackageManager().getServiceInfo(service, 0).permission);
        // The job pending under id 66 must point at this service.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(66);
        assertEquals(service, job.getService());
        Robolectric.buildService(CappingService.class).create().get().onHandleWork(intent);
    }

    @Test
    public void theStatusIsSentForTheUserAndTheAnswerRead() throws Exception {
        // A registered user is needed for the first status to succeed.
        assertTrue(WebGateway.register("ann@example.org", "ann@example.org", "secret1", null).success);
        capping("hello");
        assertEquals(1, server.calls("c/hello"));
        assertEquals("hello", server.cappingStatus(DEVICE));
        assertTrue(CappingService.success);
        assertEquals("", CappingService.message);

        UserSession.logout(false);
        // After logout the status is still sent and stored. The answer, though, sets status to
        // unregistered, success to false and message to the server's unknown-user text; the static
        // fields always hold the last call's result.
        capping("bye");
        assertEquals("bye", server.cappingStatus(DEVICE));
        assertEquals("unregistered", CappingService.status);
        assertFalse(CappingService.success);
        assertEquals(StandInServer.UNKNOWN_USER, CappingService.message);
    }
}
