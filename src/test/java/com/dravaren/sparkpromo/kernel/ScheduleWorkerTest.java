package com.dravaren.sparkpromo.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWorkerTest
{
    /**
     * Empty service that gives the start_service URI a real class to name; only its pending job is
     * checked.
     */
    public static class PayloadService extends JobIntentService
    {
        @Override
        protected void onHandleWork(Intent a_Intent) {}
    }

    private final Application m_Application = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh worker with the string as its "uri" input and calls doWork directly, so the
     * result comes back on the test thread.
     */
    private ListenableWorker.Result doWork(String a_Uri)
    {
        Data l_Input = new Data.Builder().putString("uri", a_Uri).build();
        return TestWorkerBuilder.from(m_Application, ScheduleWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(l_Input).build().doWork();
    }

    @Test
    public void startServiceUriEnqueuesTheNamedJobIntentService()
    {
        // Encoded so the payload's own ?, = and : cannot split the outer query; for example, =
        // becomes %3D.
        String l_Payload = Uri.encode("spark://reminder?id=7");
        ListenableWorker.Result l_Result = doWork("scheduler://start_service?class=" + PayloadService.class.getName() + "&payload=" + l_Payload);

        assertEquals(ListenableWorker.Result.success(), l_Result);
        List<JobInfo> l_Jobs = ((JobScheduler)m_Application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, l_Jobs.size());
        assertEquals(PayloadService.class.getName(), l_Jobs.get(0).getService().getClassName());
    }

    @Test
    public void otherUrisOpenAViewIntent()
    {
        assertEquals(ListenableWorker.Result.success(), doWork("https://example.com/event"));

        // Robolectric records activities started from the application; the next one must be the
        // view intent.
        Intent l_Intent = shadowOf(m_Application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, l_Intent.getAction());
        assertEquals(Uri.parse("https://example.com/event"), l_Intent.getData());
    }

    @Test
    public void unknownServiceClassEnqueuesNothing()
    {
        // The result is not asserted; the test checks only that nothing was scheduled.
        doWork("scheduler://start_service?class=com.dravaren.Missing&payload=x");
        assertTrue(((JobScheduler)m_Application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }
}
