/*
 * Runs a publish through the websocket signaling code with no outgoing socket traffic and reports
 * the outcome through a future. start checks codecs, stores the session and parameters, and builds
 * an adaptor with processPublishCommand. It then registers itself on the adaptor's listener,
 * applies the client's SDP as an offer and returns the future. The future fails on a codec
 * mismatch, a null adaptor, or an "error" command passed to sendMessage. It succeeds with the
 * gathered SDP when onIceGatheringCompleted is called.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.rest.model.Result;
import io.meltedor.webrtc.PublishParameters;
import io.meltedor.webrtc.VideoCodec;

import jakarta.websocket.Session;

import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.webrtc.SessionDescription;

public class WhipSignalingHandler extends WebSocketEnterpriseHandler {
    private static final Logger logger = LoggerFactory.getLogger(WhipSignalingHandler.class);
    /**
     * Replaced on each start call. A CompletableFuture keeps only its first completion, so a later
     * error or gathering result leaves an earlier outcome in place.
     */
    private CompletableFuture<Result> completableFuture;
    public static final String CODEC_MISMATCH_ERROR = "codec mismatch";     
    private PublishParameters publishParams;

    public WhipSignalingHandler(ApplicationContext applicationContext, jakarta.websocket.Session session) {
        super(applicationContext, session);
    }

    @Override
    public void sendMessage(JSONObject json, Session session){
        // Nothing is written to the session. Only error commands affect the caller, failing the
        // future with the JSON text as the message.
        if("error".equals(json.get("command"))){
            logger.error("Error message received:{} for ingesting streamId:{}", json.toJSONString(), publishParams.getStreamId());
            completableFuture.complete(new Result(false, json.toJSONString()));
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("sendMessage: {} for streamId:{}", json.toJSONString(), publishParams.getStreamId());
        }
    }

    public void onIceGatheringCompleted(String sdp)
    {
        logger.info("IceGatheringCompleted for streamId:{}", publishParams.getStreamId());
        // The SDP passed in becomes the success message of the future returned by start.
        completableFuture.complete(new Result(true,sdp));
    }

    public CompletableFuture<Result> start(PublishParameters publishParams, String sdpStr, String sessionId)
    {
        // Created before the codec check so that the early-return path has a future to complete.
        completableFuture = new CompletableFuture<>();  

        // Codecs are checked only when video is enabled, so audio-only publishes skip this test.
        if (publishParams.isEnableVideo() && !hasAvailableCodec(sdpStr))
        {
            logger.warn("Stream could not be started for streamId:{} due to {}. No enabled compatible codec found.", publishParams.getStreamId(), CODEC_MISMATCH_ERROR);
            completableFuture.complete(new Result(false, "Stream could not be started due to codec mismatch. Please ensure at least one compatible codec is enabled in app settings."));
            return completableFuture;
        }

        this.sessionId = sessionId;
        this.publishParams = publishParams;
       
        WebRTCEncoderAdaptor webRTCEncoderAdaptor = processPublishCommand(publishParams);
        if(webRTCEncoderAdaptor != null)
        {
            ((WebRTCPublishStreamInfoListener)webRTCEncoderAdaptor.getInfoListener()).setHttpSignalingHandler(this);
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, sdpStr);
            // After the offer is applied, the future stays pending until onIceGatheringCompleted
            // or an error message completes it.
            webRTCEncoderAdaptor.setRemoteDescription(sdp);
        }
        else {
            logger.info("Stream could not be started for streamId:{}", publishParams.getStreamId());
            completableFuture.complete(new Result(false, "Stream could not be started"));
        }

        return completableFuture;
    }

    public boolean hasAvailableCodec(String sdpStr) {
        // Plain substring search over the whole SDP. For example, an offer naming only VP8 while
        // VP8 is disabled returns false even when H264 is enabled.
        return (sdpStr.contains(VideoCodec.H264.toString()) && getAppSettings().isH264Enabled())
        || (sdpStr.contains(VideoCodec.VP8.toString()) && getAppSettings().isVp8Enabled())
        || (sdpStr.contains(VideoCodec.H265.toString()) && getAppSettings().isH265Enabled());
    }

    public String getStreamId()
    {
        // Null until start gets past the codec check and stores the parameters.
        return publishParams != null ? publishParams.getStreamId() : null;
    }
}
