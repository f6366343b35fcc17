/*
 * Passes each emitted topic list to the TopicsInflater given at construction; errors are only
 * printed and completion is ignored.
 */
package ak.rx;

import app.im.module.Topic;


import java.util.ArrayList;

public class TopicsObserver extends BaseObserver<ArrayList<Topic>> {

    public static interface TopicsInflater {
        public void inflateTopics(ArrayList<Topic> topics);
    }

    /**
     * Must be non-null, since onNext calls it unchecked.
     */
    private TopicsInflater inflater;

    public TopicsObserver(TopicsInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public void onNext(ArrayList<Topic> value) {
        this.inflater.inflateTopics(value);

    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
    }

}
