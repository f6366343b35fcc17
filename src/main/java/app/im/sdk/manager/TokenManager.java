/*
 * Asks the server for upload tokens by sending request IQ stanzas over the current XMPP connection
 * and waiting for the reply with the same stanza id. One variant sends UploadTokenIQ with a
 * one-week validity and the configured file bucket; the other sends SeaweedfsUploadTokenIQ with
 * key, size and chat type. Each call blocks its thread for up to Smack's default reply timeout. It
 * returns null when there is no connection, no reply, a reply of another type or an unexpected
 * error, and throws TokenException when the server answers with a non-zero return code.
 */
package app.im.sdk.manager;

import app.im.module.TokenException;
import app.utils.Logger;
import app.smack.SeaweedfsUploadTokenIQ;
import app.smack.UploadTokenIQ;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public enum TokenManager
{
    Singleton;

    private String tag = "TokenManager";

    private int retryCount = 3;

    /**
     * 1000*60*60*24 = 86,400,000 still fits an int, and the trailing 7L makes the final product a
     * long: 604,800,000 ms.
     */
    private final long validityMillis = 1000 * 60 * 60 * 24 * 7L;// token of one week.

    public static TokenManager getSingleton()
    {
        return Singleton;
    }

    /**
     * Returns null when there is no connection, on timeout (nextResult yields null) or for a reply
     * that is not an UploadTokenIQ.
     */
    public Akeychat.GetUploadToketResponse getUploadTokenFromServer(String key, Akeychat.ChatType type, long len)
    {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        Akeychat.GetUploadToketResponse response = null;
        if(connection == null)
        {
            Logger.w(tag, "connection is null");
            return null;
        }

        String bucket = AppConfigManager.getInstance().getFileBucketName();
        UploadTokenIQ iq = new UploadTokenIQ(validityMillis, bucket, key, type, len);

        // The collector is registered before sending so a fast reply is not missed. The finally
        // block cancels it on every path to unregister the filter.
        StanzaCollector c = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try
        {
            connection.sendStanza(iq);

            Stanza p = c.nextResult(SmackConfiguration.getDefaultReplyTimeout());

            if(p instanceof UploadTokenIQ)
            {
                response = ((UploadTokenIQ) p).getmResponse();
                if(response.getResult().getReturnCode() != 0)
                {
                    throw new TokenException(response.getResult());
                }
            }

        }
        catch (TokenException e)
        {
            // TokenException must be unchecked since no throws clause is declared. It is caught
            // first so that it reaches the caller instead of being logged and swallowed by the
            // generic handler below.
            throw e;
        }
        catch (Exception e)
        {
            Logger.w(tag, "get token failed");
            e.printStackTrace();
        }
        finally
        {
            c.cancel();
        }

        return response;
    }

    /**
     * Returns null when no response arrived. A TokenException from the server call still
     * propagates.
     */
    public String getUploadToken(String key, Akeychat.ChatType type, long len)
    {
        Akeychat.GetUploadToketResponse r = getUploadTokenFromServer(key,type, len);
        return r == null ? null : r.getUploadToken();
    }

    /**
     * Same flow as getUploadTokenFromServer, but it returns from inside the try on success.
     * finally still cancels the collector. A timeout or wrong reply type falls through to the log
     * and the null return.
     */
    public Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedUploadTokenFromServer(String key, long size, Akeychat.ChatType type)
    {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null)
        {
            Logger.w(tag, "connection is null");
            return null;
        }

        SeaweedfsUploadTokenIQ iq = new SeaweedfsUploadTokenIQ(key, size,type);
        StanzaCollector c = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

        try
        {
            connection.sendStanza(iq);
            Stanza p = c.nextResult(SmackConfiguration.getDefaultReplyTimeout());

            if(p instanceof SeaweedfsUploadTokenIQ)
            {
                Akeychat.GetSeaweedfsUploadTokenResponse response = ((SeaweedfsUploadTokenIQ) p).getmResponse();

                if(response.getResult().getReturnCode() != 0)
                {
                    throw new TokenException(response.getResult());
                }

                return response;
            }
        }
        catch (TokenException e)
        {
            // The error is logged here and then rethrown to the caller.
            Logger.w(tag,"token excp:" + e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            Logger.w(tag, "get token failed");
            e.printStackTrace();
        }
        finally
        {
            c.cancel();
        }

        Logger.w(tag,"get null token");

        return null;
    }
}
