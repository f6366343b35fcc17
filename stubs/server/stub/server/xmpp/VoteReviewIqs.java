// Stands in for: the app's XMPP server's group vote and review IQs (list, close, delete, who chose
// an option).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import stub.server.StandInState;

/**
 * The vote and review IQs beyond create, ballot and info, answered from the group's state: a list
 * newest first as the user sees each item, close and delete by the originator or the group's owner,
 * and the voters of one option for the vote's originator.
 */
final class VoteReviewIqs {

    private VoteReviewIqs() {
    }

    static void register(AppIqModule m) {
        // MucVoteListIq: JSON mucroomname.
        m.add("mucvote", AppIqModule.MSG + "mucvote#list", (user, el, req) -> {
            StandInState.Group g = m.memberGroup(user, AppIqModule.json(req).getString("mucroomname"));
            Akeychat.MucVoteInfoListResponse.Builder b = Akeychat.MucVoteInfoListResponse.newBuilder()
                    .setResult(AppIqModule.ok());
            List<StandInState.Vote> votes = new ArrayList<>(g.votes.values());
            votes.sort(Comparator.comparingLong((StandInState.Vote v) -> v.id).reversed());
            for (StandInState.Vote v : votes) {
                b.addMucVoteList(AppIqModule.voteInfo(g, v, user));
            }
            return AppIqModule.base64(b.build());
        });
        // MucVoteCloseIq: a Base64 MucVoteCloseRequest; no more ballots are taken.
        m.add("mucvote", AppIqModule.MSG + "mucvote#close", (user, el, req) -> {
            Akeychat.MucVoteCloseRequest r = Akeychat.MucVoteCloseRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.Group g = m.memberGroup(user, r.getMucroomname());
            StandInState.Vote v = AppIqModule.vote(g, r.getMucVoteId());
            mayManage(g, v.originator, user);
            v.status = Akeychat.TaskStatus.Closed;
            return AppIqModule.base64(Akeychat.MucVoteCloseResponse.newBuilder().setResult(AppIqModule.ok()).build());
        });
        // MucVoteDeleteIq: a Base64 MucVoteDeleteRequest.
        m.add("mucvote", AppIqModule.MSG + "mucvote#delete", (user, el, req) -> {
            Akeychat.MucVoteDeleteRequest r = Akeychat.MucVoteDeleteRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.Group g = m.memberGroup(user, r.getMucroomname());
            mayManage(g, AppIqModule.vote(g, r.getMucVoteId()).originator, user);
            g.votes.remove(r.getMucVoteId());
            return AppIqModule.base64(Akeychat.MucVoteDeleteResponse.newBuilder().setResult(AppIqModule.ok()).build());
        });
        // MucVoteOptionResultIQ: a Base64 MucVoteOptionResultRequest; the members whose ballot
        // holds that option, shown to the vote's originator only.
        m.add("mucvote", AppIqModule.MSG + "mucvote#optionresult", (user, el, req) -> {
            Akeychat.MucVoteOptionResultRequest r = Akeychat.MucVoteOptionResultRequest.parseFrom(
                    Base64.getMimeDecoder().decode(req));
            StandInState.Group g = m.memberGroup(user, r.getMucroomname());
            StandInState.Vote v = AppIqModule.vote(g, r.getMucVoteId());
            if (!user.equals(v.originator)) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ALLOWED, "not the vote's originator");
            }
            Akeychat.MucVoteOptionResultResponse.Builder b = Akeychat.MucVoteOptionResultResponse.newBuilder()
                    .setResult(AppIqModule.ok());
            synchronized (v.ballots) {
                for (Akeychat.UserMucVoteResult ballot : v.ballots.values()) {
                    if (ballot.getOptionIndexList().contains(r.getOptionIndex())) {
                        b.addVoterList(ballot.getVoter());
                    }
                }
            }
            return AppIqModule.base64(b.build());
        });
        // MucReviewListIq: JSON mucroomname.
        m.add("mucreview", AppIqModule.MSG + "mucreview#list", (user, el, req) -> {
            StandInState.Group g = m.memberGroup(user, AppIqModule.json(req).getString("mucroomname"));
            Akeychat.MucReviewInfoListResponse.Builder b = Akeychat.MucReviewInfoListResponse.newBuilder()
                    .setResult(AppIqModule.ok());
            List<StandInState.Review> reviews = new ArrayList<>(g.reviews.values());
            reviews.sort(Comparator.comparingLong((StandInState.Review v) -> v.id).reversed());
            for (StandInState.Review v : reviews) {
                b.addMucReviewList(AppIqModule.reviewInfo(g, v, user));
            }
            return AppIqModule.base64(b.build());
        });
        // MucReviewCloseIq: JSON mucroomname, mucreviewid; no more feedback is taken.
        m.add("mucreview", AppIqModule.MSG + "mucreview#close", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            StandInState.Group g = m.memberGroup(user, r.getString("mucroomname"));
            StandInState.Review v = AppIqModule.review(g, r.getLongValue("mucreviewid"));
            mayManage(g, v.originator, user);
            v.status = Akeychat.TaskStatus.Closed;
            return AppIqModule.base64(Akeychat.MucReviewCloseResponse.newBuilder().setResult(AppIqModule.ok()).build());
        });
        // MucReviewDeleteIq: a Base64 MucReviewDeleteRequest.
        m.add("mucreview", AppIqModule.MSG + "mucreview#delete", (user, el, req) -> {
            Akeychat.MucReviewDeleteRequest r = Akeychat.MucReviewDeleteRequest.parseFrom(
                    Base64.getMimeDecoder().decode(req));
            StandInState.Group g = m.memberGroup(user, r.getMucroomname());
            mayManage(g, AppIqModule.review(g, r.getMucReviewId()).originator, user);
            g.reviews.remove(r.getMucReviewId());
            return AppIqModule.base64(Akeychat.MucReviewDeleteResponse.newBuilder().setResult(AppIqModule.ok()).build());
        });
    }

    /** Only the item's originator or the group's owner closes or deletes it. */
    private static void mayManage(StandInState.Group g, String originator, String user) throws AppIqHandler.Refused {
        if (!user.equals(originator) && !user.equals(g.owner)) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ALLOWED, "not the originator or owner");
        }
    }
}
