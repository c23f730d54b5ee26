/*
 * Shared helpers for the SQL persistence provider tests. PersistedTwin goes to and from UTF-8 JSON
 * through one Gson instance, storeLoadDelete drives a provider from initialize through store,
 * overwrite, load and delete, and errorsLogged captures what a class's logger writes while an
 * action runs. Twins are compared by their JSON text, so every field Gson writes counts, including
 * those set by the PersistedTwin constructor.
 */
package com.gallenia.modules.common;

import com.gallenia.modules.abstractions.PersistenceProvider;
import com.google.gson.Gson;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The JSON serializer of PersistedTwin and the round trip that the persistence provider tests share.
 */
final class PersistenceTests {
    static final Gson GSON = new Gson();
    static final CacheSerializer<PersistedTwin> SERIALIZER = new CacheSerializer<>() {
        @Override
        public byte[] serialize(PersistedTwin twin) {
            return GSON.toJson(twin).getBytes(StandardCharsets.UTF_8);
        }
    };
    static final CacheDeserializer<PersistedTwin> DESERIALIZER = new CacheDeserializer<>() {
        @Override
        public PersistedTwin deserialize(byte[] bytes) {
            return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), PersistedTwin.class);
        }
    };

    /**
     * Waits at most 30 seconds, so a provider call that never completes fails the test rather than
     * hanging it.
     */
    static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Initializes the provider, stores twins "a" and "b", stores "a" again changed, checks both
     * load back as last stored, then deletes "a". Returns "b".
     */
    static PersistedTwin storeLoadDelete(PersistenceProvider<PersistedTwin> provider) throws Exception {
        provider.initialize();
        PersistedTwin a = new PersistedTwin(provider.getModuleName(), "a", "Alpha", 1);
        PersistedTwin b = new PersistedTwin(provider.getModuleName(), "b", "Beta two", 2);
        get(provider.storeAsync("a", a));
        get(provider.storeAsync("b", b));
        // Storing "a" again after changing it checks that a second store of the same id replaces
        // the stored values instead of failing or keeping the first ones.
        a.Count = 7;
        a.Latitude = 47.5;
        get(provider.storeAsync("a", a));
        // Expects Count 7 and Latitude 47.5 back, the values of the second store.
        assertEquals(GSON.toJson(a), GSON.toJson(get(provider.loadAsync("a"))));
        assertEquals(GSON.toJson(b), GSON.toJson(get(provider.loadAsync("b"))));
        get(provider.deleteAsync("a"));
        // "b" is left stored so callers can check that deleting "a" removed only "a".
        return b;
    }

    /**
     * What the logger of a class wrote at error level while the action ran.
     */
    static String errorsLogged(Class<?> source, Runnable action) {
        StringWriter out = new StringWriter();
        // The cast to the log4j-core Logger is needed because addAppender and removeAppender
        // belong to the core class, not the API Logger.
        Logger logger = (Logger) LogManager.getLogger(source);
        // The pattern writes each message followed by any exception, so text the caller searches
        // for may come from either.
        Appender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m %ex%n").build(), null, out, "capture", false, true);
        appender.start();
        logger.addAppender(appender);
        try {
            action.run();
        } finally {
            // Removed in finally so a failing action does not leave the appender attached to a
            // logger other tests share.
            logger.removeAppender(appender);
        }
        return out.toString();
    }
}
