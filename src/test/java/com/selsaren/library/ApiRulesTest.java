/*
 * Checks three pieces of the API layer on their own, with no server involved. The first is the
 * converter, which sends each request as an encrypted Data field next to the install's PinchID and
 * parses replies. The second is how ApiTask.success passes a reply to one of two onSuccess
 * overloads, depending on whether a body came. The third is how MainExecutor orders its tasks and
 * what its clear call drops.
 */
package com.selsaren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsaren.library.api.MainExecutor;
import com.selsaren.library.api.PinchApiConverter;
import com.selsaren.library.api.dto.device.RegisterDeviceDTO;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.util.AESCrypt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;

/** The rules the API jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    /**
     * Wraps text as a JSON reply body encoded as UTF-8, so fromBody reads the same bytes a network
     * reply would carry.
     */
    private static TypedByteArray json(String text) {
        return new TypedByteArray("application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void converterEncryptsRequestsWithTheSecretAndReadsReplies() throws Exception {
        PinchApiConverter converter = new PinchApiConverter("install-1", new Gson(), "demo-secret");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The body from toBody is written to a stream and parsed back, so the test sees the exact
        // JSON the request would send.
        converter.toBody(new CampaignStatus("m1", 2)).writeTo(written);
        JsonObject request = JsonParser.parseString(written.toString("UTF-8")).getAsJsonObject();

        assertEquals("install-1", request.get("PinchID").getAsString());
        String data = request.get("Data").getAsString();
        // Decrypting with the secret the converter was given and the shared initial vector gives
        // back the serialized CampaignStatus. Decrypting with any other secret gives null, which
        // shows that Data is bound to that secret.
        assertEquals("{\"MessageID\":\"m1\",\"Status\":2}", AESCrypt.decode("demo-secret", data, Const.AES_INITIAL_VECTOR));
        assertNull(AESCrypt.decode("other-secret", data, Const.AES_INITIAL_VECTOR));

        // An empty reply converts to null instead of throwing. Malformed JSON, such as the
        // unclosed array tried below, must raise ConversionException.
        assertNull(converter.fromBody(json(""), RegisterDeviceDTO.class));
        assertTrue(((RegisterDeviceDTO) converter.fromBody(json("{\"PromptBluetooth\":true}"), RegisterDeviceDTO.class)).isPromptBluetooth());
        try {
            converter.fromBody(json("[1"), RegisterDeviceDTO.class);
            fail();
        } catch (ConversionException expected) {
        }
    }

    @Test
    public void repliesWithAndWithoutBodyReachTheirOwnOnSuccess() {
        List<String> calls = new ArrayList<>();
        // run does nothing here, because only success is driven. The order of the recorded strings
        // shows which overload each call reached.
        ApiTask<Object, RegisterDeviceDTO> task = new ApiTask<Object, RegisterDeviceDTO>(null) {
            @Override
            public void run() {
            }

            @Override
            public void onSuccess(RegisterDeviceDTO dto, Response response) {
                calls.add("body");
            }

            @Override
            public void onSuccess(Response response) {
                calls.add("empty");
            }
        };
        Response response = new Response("http://127.0.0.1/", 200, "OK", Collections.emptyList(), null);

        // A null body must go to onSuccess(Response). A real DTO must go to onSuccess(dto,
        // response).
        task.success(null, response);
        task.success(new RegisterDeviceDTO(), response);

        assertEquals(java.util.Arrays.asList("empty", "body"), calls);
    }

    @Test
    public void executorRunsInOrderAndClearDropsWaitingTasks() throws Exception {
        MainExecutor executor = new MainExecutor();
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // This first task blocks the executor's worker until release opens, so the next task is
        // still queued when clear runs.
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        executor.execute(() -> ran.add(1));
        // clear drops the waiting ran.add(1) task. Tasks submitted after it still run, in the
        // order they were submitted.
        executor.clear();
        executor.execute(() -> ran.add(2));
        executor.execute(() -> ran.add(3));
        executor.execute(() -> done.countDown());
        release.countDown();

        // done is counted down by the last task, so once it opens the two tasks before it have
        // finished.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList(2, 3), ran);
    }
}
