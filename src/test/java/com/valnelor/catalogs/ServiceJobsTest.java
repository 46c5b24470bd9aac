/*
 * Checks the app's start-up work against the catalog service from TestSupport: the splash screen
 * fetching documents and thumbnails, registering this device's push token, and moving on to Home
 * even with the service stopped. Push registration is observed by counting the service's records
 * for this device's token before and after an action, because those records build up over the
 * whole run rather than per test. It also checks that the manifest declares the three push and job
 * services and that each can be created and called.
 */
package com.valnelor.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import com.firebase.jobdispatcher.JobParameters;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valnelor.catalogs.activities.HomeActivity;
import com.valnelor.catalogs.activities.SplashScreenActivity;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.utils.AppFirebaseMessagingService;
import com.valnelor.catalogs.utils.FireBaseInstanceIDService;
import com.valnelor.catalogs.utils.MyJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ServiceJobsTest {
    /**
     * Read once when the class loads; every registration count below matches this same token
     * against the device_id field.
     */
    private static final String TOKEN = FirebaseInstanceId.getInstance().getToken();

    private static long registrations() {
        // Counts only this device's registrations, so tests compare a count taken before an action
        // with one taken after, rather than expecting an exact number.
        return TestSupport.service().pushRegistrations().stream().filter(p -> TOKEN.equals(p.get("device_id"))).count();
    }

    /**
     * setup() takes the splash through create, start and resume; Home must be the next started
     * activity, and the splash must then finish, which the wait allows to happen after the start.
     */
    private static SplashScreenActivity splashToHome() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        TestSupport.waitUntil("the splash to finish", splash::isFinishing);
        return splash;
    }

    @Test
    public void onlineSplashStoresDocumentsThumbsAndTokenThenOpensHome() {
        long before = registrations();
        splashToHome();
        List<Document> documents = new Document().readAllDocuments();
        assertEquals(2, documents.size()); // stubs/data: 1001, 1002; a phone in portrait fetches min(6, 2) thumbs
        // Documents come back in this order; ID and title are checked together so one failure
        // shows both.
        assertEquals("1001 Flow Meters Catalog", documents.get(0).getDocID() + " " + documents.get(0).getTitle());
        assertEquals("1002 Pressure Gauges Catalog", documents.get(1).getDocID() + " " + documents.get(1).getTitle());
        for (Document document : documents) {
            assertTrue(document.getID() > 0);
            // The path is the failure message; a missing file has length 0, so this also fails
            // when the thumbnail was never written.
            assertTrue(document.getThumbImagePath(), new File(document.getThumbImagePath()).length() > 0);
        }
        // Registration is waited for after Home opens, until the count grows past the earlier one.
        TestSupport.waitUntil("push registration", () -> registrations() > before);
    }

    @Test
    public void splashOpensHomeWhenServiceIsUnreachable() {
        // With the service stopped every request fails; finally asks TestSupport for the service
        // again, which goes through CatalogService.start(), even when an assertion here fails.
        TestSupport.service().stop();
        try {
            splashToHome();
            // With no service nothing is stored, yet Home still opens.
            assertTrue(new Document().readAllDocuments().isEmpty());
        } finally {
            TestSupport.service();
        }
    }

    @Test
    public void pushTokenIsRegisteredAndServicesAreDeclared() throws Exception {
        long before = registrations();
        AppFirebaseMessagingService.refreshTokenOnServer();
        TestSupport.waitUntil("push registration", () -> registrations() > before);
        // The registration must also carry device_type "1".
        assertTrue(TestSupport.service().pushRegistrations().stream()
                .anyMatch(p -> TOKEN.equals(p.get("device_id")) && "1".equals(p.get("device_type"))));

        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> declared : new Class<?>[] {FireBaseInstanceIDService.class, MyJobService.class,
                AppFirebaseMessagingService.class}) {
            // getServiceInfo throws PackageManager.NameNotFoundException for a component the
            // manifest doesn't declare, so each call is itself the assertion.
            app.getPackageManager().getServiceInfo(new ComponentName(app, declared), 0);
        }
        // Only checks that a token refresh runs without throwing.
        Robolectric.buildService(FireBaseInstanceIDService.class).create().get().onTokenRefresh();
        // false from onStartJob means the job has no work left running.
        assertFalse(Robolectric.buildService(MyJobService.class).create().get().onStartJob(new JobParameters()));
    }
}
