/*
 * Drives the library the way a calling app would, under Robolectric, with one test for each
 * feature: the database DAO, message dispatch across threads, the LRU cache pool, the bitmap
 * loader, async HTTP requests, the disk HTTP cache, and application and base-class lifecycle. The
 * nested types are the caller's own classes, and App pretreats them for messaging when it is
 * loaded. setUp starts one local HttpServer for the whole class. Static fields such as
 * sCancelOnArrival, sPng and sCachedHits pass state between a test and the server's handler
 * threads. Tests that depend on framework setup first call initApp, which pumps the main looper
 * until the application reports that init is done.
 */
package com.briveno.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briveno.framework.database.DBEntity;
import com.briveno.framework.database.DBManager;
import com.briveno.framework.database.DBSqliteOpenHelper;
import com.briveno.framework.database.IDao;
import com.briveno.framework.database.Page;
import com.briveno.framework.database.PageQuery;
import com.briveno.framework.database.SimpleDao;
import com.briveno.framework.database.annotation.DatabaseDao;
import com.briveno.framework.memorycache.ICacheId;
import com.briveno.framework.memorycache.ICacheable;
import com.briveno.framework.memorycache.LruCachePool;
import com.briveno.framework.memorycache.bitmap.loader.BitmapLoader;
import com.briveno.framework.memorycache.bitmap.loader.Options;
import com.briveno.framework.message.MessageManager;
import com.briveno.framework.message.annotation.MessageAction;
import com.briveno.framework.message.annotation.MessageProcessor;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.AsyncHttpRequest;
import com.briveno.framework.net.http.FileRequestParam;
import com.briveno.framework.net.http.IMultipartResponseListener;
import com.briveno.framework.net.http.IResponseListener;
import com.briveno.framework.net.http.RequestHeader;
import com.briveno.framework.net.http.RequestParam;
import com.briveno.framework.net.http.httpcache.HttpCacheConfig;
import com.briveno.framework.net.http.httpcache.HttpResponseCache;
import com.briveno.framework.support.app.FrameworkActivity;
import com.briveno.framework.support.app.FrameworkApplication;
import com.briveno.framework.support.app.FrameworkFragment;
import com.briveno.framework.support.app.FrameworkService;
import com.briveno.framework.util.IOUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The support library (com.briveno.framework) called as a caller would: one test a part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTest.App.class)
public class FrameworkTest {

    // ------------------------------------------------------------------ a caller's classes

    /** The caller's application: registers for an annotated action once init has run. */
    @MessageProcessor
    public static class App extends FrameworkApplication {
        /**
         * Holds each value delivered to onNetworkChanged, in the order it arrived; the lifecycle
         * test reads it after idling the main looper.
         */
        final List<Boolean> mNetworkChanges = Collections.synchronizedList(new ArrayList<Boolean>());

        static {
            // the host has no dex to scan (initAnnotations), so the caller's classes are pretreated here
            for (Class<?> vClass : new Class<?>[] { App.class, Receiver.class, Screen.class, Part.class, Worker.class }) {
                // The static initializer runs when the runner loads App, so all five caller
                // classes are pretreated before any test creates or registers one of them.
                MessageManager.getInstance().pretreatment(vClass);
            }
        }

        /**
         * The action is marked ui, so delivery is posted to the main thread; the test idles the
         * main looper after sending the broadcast.
         */
        @MessageAction(name = "Action.NetworkChanged", ui = true)
        void onNetworkChanged(Boolean pNoConnectivity) {
            mNetworkChanges.add(pNoConnectivity);
        }
    }

    /** The caller's helper, named by the system property that DBManager reads. */
    public static class NoteHelper extends DBSqliteOpenHelper {
        /**
         * DBManager learns of this helper only through its class name in the system property set
         * in setUp, so it needs a public constructor that takes no arguments.
         */
        public NoteHelper() {
            super();
        }

        @Override
        public void onCreate(SQLiteDatabase pDb) {
            // The _id column is AUTOINCREMENT, which fills the generated id that the database test
            // reads back after saving; the column names match Note's fields.
            pDb.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, kind INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase pDb, int pOld, int pNew) {
        }
    }

    /**
     * The table name must match the one NoteHelper.onCreate creates, or every DAO call would hit a
     * missing table.
     */
    @DatabaseTable(tableName = "note")
    public static class Note extends DBEntity {
        @DatabaseField
        public String title;
        /**
         * The field is a boxed Integer so it can be null, and match queries filter only on fields
         * that are not null.
         */
        @DatabaseField
        public Integer kind;

        /**
         * ORMLite builds rows it reads through this no-argument constructor.
         */
        public Note() {
        }

        Note(String pTitle, Integer pKind) {
            title = pTitle;
            kind = pKind;
        }
    }

    /**
     * The annotation ties NoteDao to Note, which is why the test pretreats NoteDao and then asks
     * DBManager for openDao(Note.class).
     */
    @DatabaseDao(Note.class)
    public static class NoteDao extends SimpleDao<Note> {
        public NoteDao(ConnectionSource pSource) throws SQLException {
            super(pSource, Note.class);
        }
    }

    @MessageProcessor
    public static class Receiver {
        /**
         * The list is synchronized because onSynced adds to it from the manager's background
         * thread while the test thread reads it.
         */
        final List<String> mGot = Collections.synchronizedList(new ArrayList<String>());
        /**
         * onSynced counts this down, so the test can wait for the background delivery instead of
         * sleeping.
         */
        final CountDownLatch mBackground = new CountDownLatch(1);

        /**
         * The method is private, yet the test expects it to be called. It takes two arguments, so
         * a message carrying only a title does not match it. Each entry records which thread ran
         * it, for example "a1@ui".
         */
        @MessageAction(name = "note.saved", ui = true)
        private void onSaved(String pTitle, Integer pCount) {
            mGot.add(pTitle + pCount + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@bg"));
        }

        @MessageAction(name = "note.synced")
        void onSynced(String pTitle) {
            mGot.add(pTitle + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@bg"));
            mBackground.countDown();
        }
    }

    @MessageProcessor
    public static class Screen extends FrameworkActivity {
        final List<String> mGot = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle pSavedInstanceState) {
            super.onCreate(pSavedInstanceState);
            FrameLayout vRoot = new FrameLayout(this);
            // A fixed id, so the test can add the fragment into this root by the same value.
            vRoot.setId(0x7f0f0001);
            setContentView(vRoot);
        }

        @MessageAction(name = "screen.show", ui = true)
        void onShow(String pText) {
            mGot.add(pText);
        }
    }

    @MessageProcessor
    public static class Part extends FrameworkFragment {
        final List<String> mGot = new ArrayList<String>();

        @Override
        public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
            // A plain View gives the fragment a view without needing a layout resource.
            return new View(getActivity());
        }

        /**
         * Screen, Part and Worker all share this action name, so one send reaches all three.
         */
        @MessageAction(name = "screen.show", ui = true)
        void onShow(String pText) {
            mGot.add("part:" + pText);
        }
    }

    @MessageProcessor
    public static class Worker extends FrameworkService {
        final List<String> mGot = new ArrayList<String>();

        @MessageAction(name = "screen.show", ui = true)
        void onShow(String pText) {
            mGot.add("worker:" + pText);
        }
    }

    /** A caller's cancel flag. */
    static class Flag implements ICancelable {
        /**
         * The flag is volatile because the server's handler thread cancels it while the request
         * thread polls isCanceled.
         */
        volatile boolean mCanceled;

        public boolean isCanceled() {
            return mCanceled;
        }

        public void cancel() {
            mCanceled = true;
        }
    }

    /** Collects what a listener is told. */
    static class Collect implements IResponseListener {
        /**
         * Whichever callback fires first releases this latch; each Collect serves one request.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        volatile String mResult;

        public void onResponse(int pStatusCode, InputStream pBody, ICancelable... pCancelables) {
            // The result is encoded as "status:body", and a null body becomes empty, for example
            // "404:no such page".
            mResult = pStatusCode + ":" + (pBody == null ? "" : IOUtil.readString(pBody, pCancelables));
            mDone.countDown();
        }

        public void onCanceled() {
            mResult = "canceled";
            mDone.countDown();
        }

        public void onException(Exception pE, ICancelable... pCancelables) {
            mResult = "exception";
            mDone.countDown();
        }

        /**
         * Fails the test after 10 seconds instead of letting it hang when no callback comes.
         */
        String await() throws InterruptedException {
            assertTrue("listener called", mDone.await(10, TimeUnit.SECONDS));
            return mResult;
        }
    }

    static class Upload extends Collect implements IMultipartResponseListener {
        final List<Integer> mPercents;

        Upload(List<Integer> pPercents) {
            mPercents = pPercents;
        }

        /**
         * Each reported percent is recorded; the upload test expects the last one to be 100 and
         * expects more than two reports.
         */
        public void onUploadPercent(int pPercent) {
            mPercents.add(pPercent);
        }
    }

    // ------------------------------------------------------------------ a small server

    private static HttpServer sServer;
    /**
     * Holds the scheme, host and the port the OS chose, so every test builds its URLs against the
     * running server.
     */
    private static String sBase;
    /**
     * Counts requests that actually reach /cached; comparing it to the body text shows whether a
     * reply came from the server or from disk.
     */
    private static final AtomicInteger sCachedHits = new AtomicInteger();
    /**
     * A test sets this before requesting /slow, and the handler cancels it on arrival, so
     * cancellation happens while the request is in flight.
     */
    private static volatile Flag sCancelOnArrival;
    /**
     * Holds the bytes served by /icon.png; the bitmap test must write them before it requests that
     * path.
     */
    private static volatile byte[] sPng;

    @BeforeClass
    public static void setUp() throws Exception {
        // These are set once before any test, so they are already in place when DBManager and
        // FrameworkApplication read them.
        System.setProperty(DBManager.DATABASE_SQLITE_OPEN_HELPER_IMPL, NoteHelper.class.getName());
        System.setProperty("database.name", "notes.db");
        System.setProperty(FrameworkApplication.BOOT_TIME_MIN, "0");
        // Port 0 asks the OS for a free port; a backlog of 0 uses the system default.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/echo", pExchange -> {
            String vBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The echo is method, raw query, X-Caller header and body, separated by spaces. A GET
            // with no body therefore ends in a space, and a POST with no query shows "null".
            reply(pExchange, 200, pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getRawQuery()
                    + " " + pExchange.getRequestHeaders().getFirst("X-Caller") + " " + vBody);
        });
        sServer.createContext("/missing", pExchange -> reply(pExchange, 404, "no such page"));
        sServer.createContext("/slow", pExchange -> {
            // The cancel happens before the reply is written, so the client gets an answer only
            // after its flag is already set.
            sCancelOnArrival.cancel();
            reply(pExchange, 200, "late");
        });
        sServer.createContext("/cached", pExchange -> {
            // The request body is drained first so that POSTs to this path complete cleanly.
            // max-age=60 makes GET replies fresh for a minute, and the counter in the body shows
            // which hit produced the reply.
            pExchange.getRequestBody().readAllBytes();
            pExchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            reply(pExchange, 200, "hit " + sCachedHits.incrementAndGet());
        });
        sServer.createContext("/icon.png", pExchange -> {
            // The content length is exactly the PNG byte count, so the client reads the whole
            // image.
            pExchange.sendResponseHeaders(200, sPng.length);
            pExchange.getResponseBody().write(sPng);
            pExchange.close();
        });
        sServer.start();
        sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    @AfterClass
    public static void tearDown() {
        // Stops the server at once, without a grace period.
        sServer.stop(0);
        // the response cache is the JVM's default: leave none behind for other tests
        ResponseCache.setDefault(null);
    }

    private static void reply(HttpExchange pExchange, int pCode, String pText) throws java.io.IOException {
        byte[] vBytes = pText.getBytes(StandardCharsets.UTF_8);
        // The length is sent as a byte count, not a character count, so non-ASCII text keeps a
        // correct Content-Length; close ends the exchange.
        pExchange.sendResponseHeaders(pCode, vBytes.length);
        pExchange.getResponseBody().write(vBytes);
        pExchange.close();
    }

    /** Lets the main looper run until the application's init task has finished. */
    private static App initApp() throws InterruptedException {
        App vApp = (App) RuntimeEnvironment.getApplication();
        // Waits up to 200 rounds of 20 ms, about four seconds, and idles the main looper each
        // round so that the init task's main-thread posts can run.
        for (int i = 0; i < 200 && !vApp.isInit(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("init finished", vApp.isInit());
        return vApp;
    }

    // ------------------------------------------------------------------ the parts

    @Test
    public void databaseSavesQueriesPagesAndDeletesEntities() throws Exception {
        // Lets application init finish before DBManager is used.
        initApp();
        DBManager vManager = DBManager.getInstance();
        // Pretreating the annotated DAO comes before openDao, which then returns a DAO for Note.
        vManager.pretreatment(NoteDao.class);
        IDao<Note> vDao = vManager.openDao(Note.class);

        List<Note> vNotes = new ArrayList<Note>();
        for (int i = 1; i <= 5; i++) {
            // i % 2 gives kinds 1, 0, 1, 0, 1 for n1 to n5, so three notes are odd.
            vNotes.add(new Note("n" + i, i % 2));
        }
        // saveOrUpdate returns the number of rows written and fills each entity's generated _id.
        assertEquals(5, vDao.saveOrUpdate(vNotes));
        assertNotNull(vNotes.get(0)._id);
        // saving a saved entity again updates its row
        vNotes.get(0).title = "first";
        // The entity already has an _id, so this updates its row instead of inserting one; the
        // count stays 5.
        vDao.saveOrUpdate(Collections.singletonList(vNotes.get(0)));
        assertEquals(5, vDao.countOf());

        PageQuery vQuery = new PageQuery();
        // Pages start at 1. With 5 rows and size 2 the pages are {first, n2}, {n3, n4} and {n5},
        // so page 3 holds one row and pageTotal is ceil(5/2) = 3.
        vQuery.size = 2L;
        vQuery.page = 3L;
        Page<Note> vPage = vDao.query(vQuery);
        assertEquals(Long.valueOf(5), vPage.total);
        assertEquals(Long.valueOf(3), vPage.pageTotal);
        assertEquals(1, vPage.list.size());
        assertEquals("n5", vPage.list.get(0).title);
        vQuery.page = 4L;
        // Page 4 lies past the last page, and the list comes back null rather than empty.
        assertNull(vDao.query(vQuery).list);

        // matching on the entity's non-null fields: kind 1 holds first, n3, n5
        vQuery.page = 1L;
        // kind = 1 matches first, n3 and n5, so total is 3, pageTotal is ceil(3/2) = 2, and page 1
        // holds the first two.
        Page<Note> vOdd = vDao.query(new Note(null, 1), vQuery);
        assertEquals(Long.valueOf(3), vOdd.total);
        assertEquals(Long.valueOf(2), vOdd.pageTotal);
        assertEquals("first", vOdd.list.get(0).title);
        assertEquals("n3", vOdd.list.get(1).title);

        // deleteForMatch returns the number of rows removed, 3, which leaves n2 and n4.
        assertEquals(3, vDao.deleteForMatch(new Note(null, 1)));
        assertEquals(0, vDao.countOf(new Note(null, 1)));
        assertEquals(2, vDao.queryForAll().size());

        // an entity with no field set matches every row
        assertEquals(Long.valueOf(2), vDao.query(new Note(null, null), vQuery).total);
        assertEquals(2, vDao.countOf(new Note(null, null)));
        // the id methods take the generated id
        Note vLeft = vDao.queryForAll().get(0);
        // queryForId and deleteById take the generated _id that the save filled in.
        assertEquals(vLeft.title, vDao.queryForId(vLeft._id).title);
        assertEquals(1, vDao.deleteById(vLeft._id));
    }

    @Test
    public void messageManagerDeliversAnnotatedActionsOnTheirThreads() throws Exception {
        // The manager is a shared singleton, so this test unregisters what it registers to leave
        // no processors behind.
        MessageManager vManager = MessageManager.getInstance();
        Receiver vReceiver = new Receiver();
        vManager.registerMessageProcessor(vReceiver);
        assertEquals(1, vManager.findMessageProcessorCount("note.saved"));

        // a ui action sent from the main thread runs at once
        vManager.sendMessage("note.saved", "a", 1);
        assertEquals(Arrays.asList("a1@ui"), vReceiver.mGot);
        // sent from a worker, it is posted to the main thread
        Thread vWorker = new Thread(() -> vManager.sendMessage("note.saved", "b", 2));
        vWorker.start();
        vWorker.join();
        assertEquals(1, vReceiver.mGot.size());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b2@ui", vReceiver.mGot.get(1));
        // a background action sent from the main thread runs on the manager's thread
        vManager.sendMessage("note.synced", "c");
        // This delivery runs on the manager's thread, so the test waits on the receiver's latch.
        assertTrue(vReceiver.mBackground.await(10, TimeUnit.SECONDS));
        assertEquals("c@bg", vReceiver.mGot.get(2));

        // wrong arguments reach no one and break nothing
        vManager.sendMessage("note.saved", "d");
        vManager.unregisterMessageProcessor(vReceiver);
        assertEquals(0, vManager.findMessageProcessorCount("note.saved"));
        // After unregistering nothing is delivered; the list keeps a1, b2 and c, and neither "d"
        // nor "e" was added.
        vManager.sendMessage("note.saved", "e", 5);
        assertEquals(3, vReceiver.mGot.size());
        // registered twice, one unregister removes both entries
        vManager.registerMessageProcessor(vReceiver);
        vManager.registerMessageProcessor(vReceiver);
        vManager.unregisterMessageProcessor(vReceiver);
        assertEquals(0, vManager.findMessageProcessorCount("note.saved"));
    }

    /** A resource that counts how often it is built. */
    static class Key implements ICacheId<Sized> {
        /**
         * A static counter that only this test reads; the expected totals of 1 and 2 count builds
         * since the class was loaded.
         */
        static final AtomicInteger sBuilt = new AtomicInteger();
        final String mName;
        final int mSize;

        Key(String pName, int pSize) {
            mName = pName;
            mSize = pSize;
        }

        public Sized createCache() {
            sBuilt.incrementAndGet();
            // A negative size makes the build return null, which lets the test check that a failed
            // build stores nothing.
            return mSize < 0 ? null : new Sized(mSize);
        }

        @Override
        public boolean equals(Object pOther) {
            // Equality and hashing use only the name, so a new Key with the same name finds the
            // cached entry whatever its size.
            return pOther instanceof Key && ((Key) pOther).mName.equals(mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }

    static class Sized implements ICacheable {
        final int mSize;

        Sized(int pSize) {
            mSize = pSize;
        }

        /**
         * The size is measured against the pool's capacity, 10 in the test.
         */
        public int getCacheSize() {
            return mSize;
        }
    }

    @Test
    public void lruCachePoolBuildsOnMissAndKeepsWhatSizeEvicts() {
        // With capacity 10, two entries of size 6 (12 in all) cannot both stay in the sized part.
        LruCachePool<Key, Sized> vPool = new LruCachePool<Key, Sized>(10);
        // With the second argument true, a miss returns null and builds nothing; sBuilt is still 0
        // before the next call builds "a".
        assertNull(vPool.getCache(new Key("a", 6), true));
        Sized vA = vPool.getCache(new Key("a", 6), false);
        assertEquals(1, Key.sBuilt.get());
        // A hit returns the same instance and does not call createCache again.
        assertSame(vA, vPool.getCache(new Key("a", 6), false));
        // b pushes a out of the sized part; the soft part still holds it, so nothing is rebuilt
        vPool.getCache(new Key("b", 6), false);
        assertSame(vA, vPool.getCache(new Key("a", 6), true));
        assertSame(vA, vPool.getCache(new Key("a", 6), false));
        // Only "a" and "b" were ever built.
        assertEquals(2, Key.sBuilt.get());
        // nothing built is nothing kept
        assertNull(vPool.getCache(new Key("c", -1), false));
        vPool.removeCache(new Key("a", 6));
        // After removeCache, a lookup that does not build finds nothing, so the entry is gone from
        // both parts.
        assertNull(vPool.getCache(new Key("a", 6), true));
        vPool.clearAllCache();
        assertNull(vPool.getCache(new Key("b", 6), true));
    }

    /** Records the loader's callbacks. */
    static class Steps implements Options.ICallback {
        /**
         * The list is synchronized because the loader's callbacks may arrive on threads other than
         * the test's.
         */
        final List<String> mSteps = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The latch is volatile because await replaces it after each load and the test sets a
         * count of 2 for the last case.
         */
        volatile CountDownLatch mDone = new CountDownLatch(1);

        public void onPre(Options pOptions) {
            mSteps.add("pre");
        }

        public void onProgress(Options pOptions) {
            mSteps.add("progress");
        }

        public void onSuccess(Options pOptions) {
            mSteps.add("success");
            mDone.countDown();
        }

        public void onFail(Options pOptions) {
            mSteps.add("fail");
            mDone.countDown();
        }

        public void onCanceled(Options pOptions) {
            mSteps.add("canceled");
            mDone.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(mDone.await(10, TimeUnit.SECONDS));
            // Waits for a finishing callback and swaps in a fresh latch for the next load. It then
            // idles the main looper, so anything the loader posted there runs before the test
            // inspects the view.
            mDone = new CountDownLatch(1);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap shown(ImageView pView) {
        // Assumes the view shows a BitmapDrawable, which holds once a load has succeeded.
        return ((BitmapDrawable) pView.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapLoaderLoadsFromFileAndUrlThenFromMemory() throws Exception {
        App vApp = initApp();
        // A 40 by 20 solid red image. Its PNG bytes are both written to a file and served at
        // /icon.png.
        Bitmap vSource = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        vSource.eraseColor(Color.RED);
        ByteArrayOutputStream vPng = new ByteArrayOutputStream();
        vSource.compress(Bitmap.CompressFormat.PNG, 100, vPng);
        sPng = vPng.toByteArray();
        File vFile = new File(vApp.getFilesDir(), "red.png");
        try (OutputStream vOut = new FileOutputStream(vFile)) {
            vOut.write(sPng);
        }
        Steps vSteps = new Steps();
        // The callback is global to Options, so the finally block restores the default for other
        // tests.
        Options.setCallback(vSteps);
        try {
            ImageView vView = new ImageView(vApp);
            // from a file, shrunk to fit its bounds
            Options vOptions = new Options();
            vOptions.url = vFile.getAbsolutePath();
            // Bounding the image to 10 by 10 shrinks the 40-pixel width to 10, which the assertion
            // below checks.
            vOptions.maxWith = 10;
            vOptions.maxHeight = 10;
            vOptions.setImageView(vView);
            BitmapLoader.load(vOptions);
            vSteps.await();
            assertEquals(Arrays.asList("pre", "progress", "success"), vSteps.mSteps);
            assertEquals(10, shown(vView).getWidth());
            assertEquals(Color.RED, shown(vView).getPixel(2, 2));

            // from a URL through a temp file
            vSteps.mSteps.clear();
            // No bounds are set here, so the image keeps its 40-pixel width.
            BitmapLoader.load(sBase + "/icon.png", vView);
            vSteps.await();
            assertEquals(Arrays.asList("pre", "progress", "success"), vSteps.mSteps);
            assertEquals(40, shown(vView).getWidth());
            File[] vTemp = new File(vApp.getCacheDir(), "temp").listFiles();
            // The download goes through the cache's temp directory, which must be empty again once
            // the load is done.
            assertEquals(0, vTemp == null ? 0 : vTemp.length);

            // the same URL again comes from memory, at once
            vSteps.mSteps.clear();
            ImageView vOther = new ImageView(vApp);
            // A memory hit calls back synchronously with only pre and success, so the test needs
            // no await here.
            BitmapLoader.load(sBase + "/icon.png", vOther);
            assertEquals(Arrays.asList("pre", "success"), vSteps.mSteps);
            assertEquals(40, shown(vOther).getWidth());

            // a view given another URL before the load ran drops the first one; no URL shows the fail image
            vSteps.mSteps.clear();
            // Two loads finish here, one failing and one canceled, so the latch needs two counts.
            vSteps.mDone = new CountDownLatch(2);
            ImageView vReused = new ImageView(vApp);
            // The ?v=2 query makes this a different URL from the cached one, so it goes to the
            // network.
            BitmapLoader.load(sBase + "/icon.png?v=2", vReused);
            BitmapLoader.load("", vReused);
            vSteps.await();
            assertEquals(Arrays.asList("pre", "progress", "pre"), vSteps.mSteps.subList(0, 3));
            // The order of fail and canceled is not fixed, so only their presence is checked.
            assertTrue(vSteps.mSteps.containsAll(Arrays.asList("fail", "canceled")));
            // The empty URL shows the default fail resource.
            assertEquals(Options.DEFAULT_FAIL_RES_ID, Shadows.shadowOf(vReused.getDrawable()).getCreatedFromResId());
        } finally {
            Options.setCallback(new Options.DefaultCallback());
        }
    }

    @Test
    public void asyncHttpRequestGetsPostsAndCancels() throws Exception {
        AsyncHttpRequest vRequest = new AsyncHttpRequest(2);
        List<RequestHeader> vHeaders = Arrays.asList(new RequestHeader("X-Caller", "test"));

        Collect vGet = new Collect();
        // Params are appended to the query the URL already has, and their values are
        // percent-encoded with spaces as %20, so "x&y=z 1" becomes x%26y%3Dz%201.
        vRequest.get(sBase + "/echo?a=1", vHeaders, Arrays.asList(new RequestParam("b", 2), new RequestParam("q", "x&y=z 1")), vGet);
        assertEquals("200:GET a=1&b=2&q=x%26y%3Dz%201 test ", vGet.await());

        Collect vPost = new Collect();
        // POST params go in a form body rather than the query, and the non-ASCII value arrives as
        // percent-encoded UTF-8 bytes.
        vRequest.post(sBase + "/echo", vHeaders, Arrays.asList(new RequestParam("name", "值"), new RequestParam("n", 3)), vPost);
        assertEquals("200:POST null test name=%E5%80%BC&n=3", vPost.await());

        // a multipart form with a file: the upload reports its progress up to 100
        File vFile = File.createTempFile("note", ".txt");
        try (OutputStream vOut = new FileOutputStream(vFile)) {
            // 4096 zero bytes make a file large enough for several progress reports.
            vOut.write(new byte[4096]);
        }
        final List<Integer> vPercents = Collections.synchronizedList(new ArrayList<Integer>());
        Upload vUpload = new Upload(vPercents);
        vRequest.postWithMultipartForm(sBase + "/echo", vHeaders,
                Arrays.asList(new RequestParam("title", "a"), new FileRequestParam("file", vFile.getPath())), vUpload);
        String vEcho = vUpload.await();
        // The body opens with a "--" boundary. A plain param becomes a text/plain part, the file
        // part carries its filename, and the closing boundary ends in "--".
        assertTrue(vEcho, vEcho.startsWith("200:POST null test --"));
        assertTrue(vEcho.contains("name=\"title\"\r\nContent-Type: text/plain\r\n\r\na\r\n"));
        assertTrue(vEcho.contains("name=\"file\"; filename=\"" + vFile.getName() + "\""));
        assertTrue(vEcho.endsWith("--"));
        assertEquals(Integer.valueOf(100), vPercents.get(vPercents.size() - 1));
        assertTrue(vPercents.size() > 2);

        Collect vMissing = new Collect();
        // Null headers and params are accepted, and a 404 still reaches onResponse along with its
        // body.
        vRequest.get(sBase + "/missing", null, null, vMissing);
        assertEquals("404:no such page", vMissing.await());

        Collect vRefused = new Collect();
        // Nothing listens on port 1, so the connection fails and onException is called.
        vRequest.get("http://127.0.0.1:1/echo", null, null, vRefused);
        assertEquals("exception", vRefused.await());

        // canceled before it starts: the server is never asked
        Flag vFlag = new Flag();
        vFlag.cancel();
        Collect vBefore = new Collect();
        vRequest.post(sBase + "/missing", null, null, vBefore, vFlag);
        assertEquals("canceled", vBefore.await());

        // canceled while the server answers: the answer is dropped
        sCancelOnArrival = new Flag();
        Collect vWhile = new Collect();
        vRequest.get(sBase + "/slow", null, null, vWhile, sCancelOnArrival);
        assertEquals("canceled", vWhile.await());
    }

    @Test
    public void httpCacheConfigServesFreshGetsFromDisk() throws Exception {
        App vApp = initApp();
        // init installs a disk cache in the app's cache directory under "http", as the next
        // assertions check.
        HttpCacheConfig.init(vApp);
        HttpResponseCache vCache = HttpResponseCache.getInstalled();
        assertNotNull(vCache);
        assertEquals(new File(vApp.getCacheDir(), "http"), vCache.getDirectory());
        AsyncHttpRequest vRequest = new AsyncHttpRequest(1);
        // The counter is static, so it is reset to make the expected hit numbers start at 1.
        sCachedHits.set(0);

        Collect vFirst = new Collect();
        vRequest.get(sBase + "/cached", null, null, vFirst);
        assertEquals("200:hit 1", vFirst.await());
        Collect vSecond = new Collect();
        vRequest.get(sBase + "/cached", null, null, vSecond);
        // The second GET falls within max-age=60 and comes from disk; the counter stays at 1.
        assertEquals("200:hit 1", vSecond.await());
        assertEquals(1, sCachedHits.get());

        // a request that asks for no cache goes to the server, and so does a POST
        Collect vFresh = new Collect();
        // A no-cache request header goes past the cache to the server and gets hit 2; the POST
        // below also reaches it, as hit 3.
        vRequest.get(sBase + "/cached", Arrays.asList(new RequestHeader("Cache-Control", "no-cache")), null, vFresh);
        assertEquals("200:hit 2", vFresh.await());
        Collect vPost = new Collect();
        vRequest.post(sBase + "/cached", null, null, vPost);
        assertEquals("200:hit 3", vPost.await());

        // delete uninstalls the cache and removes its directory.
        HttpCacheConfig.delete();
        assertNull(HttpResponseCache.getInstalled());
        assertFalse(vCache.getDirectory().exists());
    }

    @Test
    public void applicationInitRunsQueuedWorkAndBasesRegisterTheirActions() throws Exception {
        App vApp = (App) RuntimeEnvironment.getApplication();
        // INSTANCE is set when the application is created, before init finishes.
        assertSame(vApp, FrameworkApplication.INSTANCE);
        final List<String> vRan = new ArrayList<String>();
        // Work posted before init is held until init completes; once init is done, post runs the
        // work at once, as the assertion right after it shows.
        vApp.post(() -> vRan.add("queued"));
        initApp();
        assertEquals(Arrays.asList("queued"), vRan);
        vApp.post(() -> vRan.add("direct"));
        assertEquals(Arrays.asList("queued", "direct"), vRan);

        // a system property saved to the preferences, then reset to its absent default
        System.setProperty("note.theme", "dark");
        // saveProp writes to the "prop" preferences off the test thread, so the test polls up to
        // 200 times at 10 ms.
        vApp.saveProp("note.theme");
        SharedPreferences vPrefs = vApp.getSharedPreferences("prop", 0);
        for (int i = 0; i < 200 && !vPrefs.contains("note.theme"); i++) {
            Thread.sleep(10);
        }
        assertEquals("dark", vPrefs.getString("note.theme", null));
        // resetProp clears the system property right away, so getProp returns null, and removes
        // the preference key asynchronously.
        vApp.resetProp("note.theme");
        assertNull(vApp.getProp("note.theme"));
        for (int i = 0; i < 200 && vPrefs.contains("note.theme"); i++) {
            Thread.sleep(10);
        }
        assertFalse(vPrefs.contains("note.theme"));

        // the application registered itself for the message that its network receiver sends
        vApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // The framework's network receiver turns the broadcast into Action.NetworkChanged. That
        // message is posted to the main thread and reaches App, which registered itself.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Boolean.TRUE), vApp.mNetworkChanges);

        // setup drives create, start and resume; a live activity reports not canceled.
        ActivityController<Screen> vScreen = Robolectric.buildActivity(Screen.class).setup();
        Screen vActivity = vScreen.get();
        assertFalse(vActivity.isCanceled());
        Part vPart = new Part();
        vActivity.getSupportFragmentManager().beginTransaction().add(0x7f0f0001, vPart).commit();
        // Runs the commit now, so the fragment is attached and registered before the message below
        // is sent.
        vActivity.getSupportFragmentManager().executePendingTransactions();
        // Only create is run, which is enough for the service to register its action.
        ServiceController<Worker> vWorker = Robolectric.buildService(Worker.class).create();

        // The test never registered these three; the bases registered them during their own
        // lifecycle, and one send reaches all of them.
        MessageManager.getInstance().sendMessage("screen.show", "hi");
        assertEquals(Arrays.asList("hi"), vActivity.mGot);
        assertEquals(Arrays.asList("part:hi"), vPart.mGot);
        assertEquals(Arrays.asList("worker:hi"), vWorker.get().mGot);

        vWorker.destroy();
        vScreen.pause().stop().destroy();
        // Destroy marks the activity and its fragment canceled and unregisters them along with the
        // service, so "bye" reaches none of them and no processor is left for the action.
        assertTrue(vActivity.isCanceled());
        assertTrue(vPart.isCanceled());
        MessageManager.getInstance().sendMessage("screen.show", "bye");
        assertEquals(1, vActivity.mGot.size());
        assertEquals(1, vPart.mGot.size());
        assertEquals(1, vWorker.get().mGot.size());
        assertEquals(0, MessageManager.getInstance().findMessageProcessorCount("screen.show"));
    }
}
