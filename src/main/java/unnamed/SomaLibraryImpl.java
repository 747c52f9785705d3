/*
 * Implements the library on top of BannerStore: getBanner keeps a target number of active banners
 * cached, fetching more from the ad server when too few are active, then hands out the next active
 * one and records the view. requestBanners builds the request from the publisher, ad space,
 * display size and stored user id, and posts unreported view logs when there are any. It then
 * parses the XML reply, creates the user session on first success, and downloads and stores each
 * ad's image. View accounting works through the counters in BannerDescription: buildLogXml reports
 * views not yet reported, and markViewsReported advances the counters only after the reply was
 * parsed.
 */
package unnamed;

import com.smaato.soma.BannerAction;
import com.smaato.soma.BannerCustomItem;
import com.smaato.soma.BannerDescription;
import com.smaato.soma.BannerItem;
import com.smaato.soma.SomaActionCallback;
import com.smaato.soma.SomaLibrary;
import com.smaato.soma.SynchronizationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class SomaLibraryImpl extends SomaLibrary {

    private Command adCommand = new Command("Ad site", Command.ITEM, 5);
    private UserSession session;
    private BannerStore bannerStore;
    private String serverUrl = "http://dev.adserver.example:8080/wap/reqAd.jsp";

    public SomaLibraryImpl() {
        try {
            // A missing or unreadable saved session leaves session null; the first successful
            // server reply then creates one.
            session = UserSession.restore();
        } catch (Exception e) {
            // ignore
        }
        bannerStore = new BannerStore();
    }

    public final void configure(long publisherId,
                          long uniqueId, long[] adSpaceIds,
                          Display display,
                          SomaActionCallback actionCallback,
                          boolean developerMode) {
        super.configure(publisherId, uniqueId, adSpaceIds, display, actionCallback, developerMode);
    }

    public final void exit() {

    }

    public final BannerItem getBanner(long adSpaceId) throws SynchronizationException {
        // 0 means not set, giving a target of 3 active banners.
        int numberOfBanners = numberOfCachedBanners == 0 ? 3 : numberOfCachedBanners;

        // first check if we need to load any banners; active cached ones still serve without them
        if (bannerStore.countActive() < numberOfBanners) {
            // A failed fetch is tolerated while at least one active banner is cached; only when
            // none is left does the error reach the caller.
            try {
                requestBanners(adSpaceId, numberOfBanners);
            } catch (SynchronizationException e) {
                if (bannerStore.countActive() == 0) {
                    throw e;
                }
            }
        }

        BannerDescription bannerDescription = bannerStore.nextBanner();
        if (bannerDescription == null) {
            throw new SynchronizationException("Unable to get active or load banner.");
        } else {
            // save that the banner has been used
            bannerDescription.reduceRemainingViews();

            // The banner already has a record, so only its description is rewritten; a failure is
            // printed and the banner is still shown.
            try {
                bannerStore.save(bannerDescription);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stored banners hold a decoded Image by now, set either when they were loaded or when
            // they were first saved.
            Image image = (Image) bannerDescription.getData();

            BannerItem item = new BannerImageItem(image, bannerDescription);
            item.setCommand(adCommand);
            item.setParent(this);
            return item;
        }
    }

    public final BannerCustomItem getBannerAsCustomItem(long adSpaceId) throws SynchronizationException {
        BannerItem banner = getBanner(adSpaceId);
        return new BannerCustomItem(banner);
    }

    public final void releaseResources() {
    }

    public final void startManualSynchronization(long adSpaceId) throws SynchronizationException {
        // Manual synchronization always asks for 3 banners regardless of numberOfCachedBanners,
        // and its failures are not caught.
        requestBanners(adSpaceId, 3);
    }


    /**
     * Only LINK actions are handled: the target is passed to the callback's platformRequest, and
     * when that returns true the app is destroyed. LINK returns true even if the request failed;
     * every other type returns false.
     */
    public final boolean handleBannerAction(BannerItem bannerItem) {
        String url = bannerItem.getDescription().getAction().getTarget();
        String actionType = bannerItem.getDescription().getAction().getType();
        if (BannerAction.ACTION_LINK.equals(actionType)) {
            try {
                if (actionCallback.platformRequest(url)) {
                    actionCallback.destroyApp(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    private void requestBanners(long adSpaceId, int numberOfBanners) {
        StringBuffer url = new StringBuffer();
        url.append(serverUrl);

        // 240x320 is used when nothing is currently shown; otherwise the current screen's size is
        // sent.
        int width = 240, height = 320;
        Displayable displayable;
        if ((displayable = actionCallback.getDisplay().getCurrent()) != null) {
            width = displayable.getWidth();
            height = displayable.getHeight();
        }

        url.append("?pub=").append(publisherId);
        url.append("&adspace=").append(adSpaceId);
        url.append("&response=XML");
        url.append("&format=PNG");
        url.append("&numads=").append(numberOfBanners);
        url.append("&offline=true");
        url.append("&width=").append(width);
        url.append("&height=").append(height);
        // The user parameter is sent only once a session exists.
        if (session != null) {
            url.append("&user=").append(session.userId);
        }

        // load banners
        XmlNode results, ads;
        HttpConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            connection = (HttpConnection) Connector.open(url.toString());
            // With unreported views the request becomes a POST carrying the log XML; without them
            // it stays a plain request.
            String logXml = buildLogXml(adSpaceId);
            if (logXml != null) {
                connection.setRequestMethod(HttpConnection.POST);
                os = connection.openOutputStream();
                os.write(logXml.getBytes());
            }

            is = connection.openInputStream();

            // The parser returns a synthetic root; its first child is the response's top element.
            results = XmlParser.parse(is).child(0);
            // Views are marked reported only after the reply was read and parsed, so a failed
            // request leaves them to be sent again next time.
            if (logXml != null) {
                markViewsReported();
            }
        } catch (Exception e) {
            throw new SynchronizationException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }

        if ("success".equals(results.child("status").text)) {
            // Only a successful reply received without a session creates one; a missing or
            // malformed user id is ignored and tried again on a later reply.
            if (session == null) {
                try {
                    XmlNode user = results.child("user");
                    session = new UserSession(Long.parseLong(user.child("id").text.trim()));
                    session.save();
                } catch (Exception e) {
                    // unable to store session
                }
            }

            long adId, startTime, endTime;
            int maxViews;
            String type, actionType, logId, actionTarget, actionAcc, actionSource, bannerUrl;

            XmlNode banner, valid, action;
            boolean canBeCached;
            ads = results.child("ads");
            // Shared 8 KB buffer for downloading each image.
            byte[] tmp = new byte[8192];
            int len;
            BannerDescription bannerDescription;
            for (int i = 0; i < ads.childCount(); ++i) {
                banner = ads.child(i);
                adId = Long.parseLong(banner.attribute("id"));
                type = banner.attribute("type");
                canBeCached = "true".equals(banner.attribute("caching"));
                logId = banner.child("log-id").text;

                valid = banner.child("valid");
                startTime = Long.parseLong(valid.attribute("start"));
                endTime = Long.parseLong(valid.attribute("end"));
                maxViews = Integer.parseInt(valid.attribute("max"));


                bannerUrl = banner.child("link").text;

                action = banner.child("action");
                actionTarget = action.attribute("target");
                actionType = action.attribute("type");
                // An action without a type attribute defaults to LINK.
                if (actionType == null) {
                    actionType = BannerAction.ACTION_LINK;
                }
                actionAcc = action.attribute("acc");
                actionSource = action.attribute("source");
                BannerAction bannerAction = new BannerAction(actionType, actionAcc, actionTarget, actionSource);

                bannerDescription = new BannerDescription(adId, type, canBeCached, logId, startTime, endTime, maxViews, bannerAction);

                // Each image is downloaded in full and saved at once; a failure aborts the
                // remaining ads, but banners already saved stay in the store.
                try {
                    connection = (HttpConnection) Connector.open(bannerUrl);
                    is = connection.openInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((len = is.read(tmp, 0, tmp.length)) != -1) {
                        baos.write(tmp, 0, len);
                    }
                    bannerDescription.setData(baos.toByteArray());
                    bannerStore.save(bannerDescription);
                } catch (Exception e) {
                    System.out.println("Unable to load banner " + bannerUrl + e);

                    throw new SynchronizationException(e);
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Any status other than success becomes an exception carrying the server's error
            // description.
            XmlNode error = results.child("error");
            throw new SynchronizationException("error: " + error.child("desc").text);
        }
    }

    /**
     * Returns null when there is no session, no cached banner or no unreported view, which keeps
     * the request a plain one.
     */
    private String buildLogXml(long adSpaceId) {
        if (this.session == null) {
            return null;
        }

        BannerDescription[] descriptions = bannerStore.snapshot();
        if (descriptions.length == 0) {
            return null;
        }

        StringBuffer log = new StringBuffer();
        long now = System.currentTimeMillis();
        int c = 0;

        log.append("<?xml version=\"1.0\"?><request><accounting>");
        log.append("<user><id>").append(session.userId).append("</id>");
        for (int i = 0; i < descriptions.length; ++i) {
            BannerDescription desc = descriptions[i];
            // Unreported views are max minus remaining minus already reported; e.g. max 5,
            // remaining 2 and reported 1 gives 2 log entries.
            int viewCount = desc.getMaxViews() - desc.getRemainingViews() - desc.getReportedViews();
            for (int t = 0; t < viewCount; ++t) {
                c++;
                log.append("<log id=\"").append(desc.getLogId()).append("\">");
                log.append("<adspace id=\"").append(adSpaceId).append("\">");
                // All events share one timestamp and use the banner id for both the event id and
                // ad-id.
                log.append("<event id=\"").append(desc.getId()).append("\" time=\"").append(now).append("\"");
                log.append(" ad-id=\"").append(desc.getId()).append("\" action=\"view\" />");
                log.append("</adspace>");
                log.append("</log>");
            }
        }
        log.append("</user></accounting></request>");

        if (c == 0) {
            return null;
        } else {
            return log.toString();
        }
    }

    /**
     * Sets each banner's reported count to all views used so far, so the next log for it starts
     * from 0; e.g. max 5 and remaining 2 gives reported 3. Each change is persisted, and a failed
     * save is only printed.
     */
    private void markViewsReported() {
        BannerDescription[] descriptions = bannerStore.snapshot();
        for (int i = 0; i < descriptions.length; ++i) {
            descriptions[i].setReportedViews(descriptions[i].getMaxViews() - descriptions[i].getRemainingViews());
            try {
                bannerStore.save(descriptions[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from configure with true for any non-zero publisher id.
     */
    public final void setServerLiveMode(boolean live) {
        if(live){
            serverUrl = "http://adserver.example/oapi/reqAd.jsp";
        }else{
            serverUrl = "http://dev.adserver.example:8080/wap/reqAd.jsp";
        }
    }

}
