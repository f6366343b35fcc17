/*
 * Plugs an OkHttp-backed network loader into Glide, so image requests for GlideUrl models are
 * fetched as InputStreams through one shared OkHttp client. Glide calls registerComponents, which
 * puts an OkHttpLoaderFactory in place. That factory's no-argument constructor takes the lazily
 * built process-wide client, and build hands it to each OkHttpUrlLoader it creates.
 */
package ak.glide;

import app.im.sdk.manager.AppConfigManager;
import app.utils.HttpUrlTools;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.Call;

public class AKGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Do nothing.
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Uses replace rather than append, so the OkHttp loader takes the place of the
        // GlideUrl-to-InputStream loaders already registered instead of being tried alongside
        // them.
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpLoaderFactory());
    }

    public static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Volatile for the double-checked locking in getOkHttpClient; once built, every factory
         * made with the no-argument constructor shares this client.
         */
        private static volatile Call.Factory sharedClient;
        private Call.Factory client;

        private static Call.Factory getOkHttpClient() {
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {
                        // The client is built once, with the access token that is current at first
                        // use; later calls return it without reading the token again.
                        sharedClient = HttpUrlTools.getOkHttpClientBuilder("http://files.example", AppConfigManager.getInstance().getAccessToken()).build();
                    }
                }
            }
            return sharedClient;
        }

        public OkHttpLoaderFactory() {
            this(getOkHttpClient());
        }

        public OkHttpLoaderFactory(Call.Factory client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new OkHttpUrlLoader(client);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
