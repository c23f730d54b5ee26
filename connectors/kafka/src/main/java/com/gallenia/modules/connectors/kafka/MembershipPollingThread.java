/*
 * Watches the grid's host-to-partition mapping from a background loop and pushes samples to
 * observers while membership is changing. It starts Turbulent with the mapping read at
 * construction. In Turbulent it samples every TURBULENT_WAIT_TIME and notifies observers on each
 * sample, until RELAXED_THRESHOLD samples in a row pass without a change. It then stores the last
 * sample and turns Relaxed. In Relaxed it compares the stored mapping with the live one every
 * RELAXED_WAIT_TIME and returns to Turbulent on any difference. Exceptions are logged and the loop
 * goes on, so run never returns.
 */
package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.messaging.MessagingException;
import com.scaleout.client.util.HostToPartitionsMapping;
import com.gallenia.modules.connectors.common.HostToPartitionMappingObservable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MembershipPollingThread extends HostToPartitionMappingObservable implements Runnable{

    static Logger _log = LogManager.getLogger(MembershipPollingThread.class);
    private final GridConnectionImpl _connection;
    private final long RELAXED_WAIT_TIME = 30000;
    private final long TURBULENT_WAIT_TIME = 10000;
    private final int RELAXED_THRESHOLD = 10;
    private int _relaxedCount;
    private MembershipState _state;
    /**
     * Settled mapping returned by getCurrent. It is replaced only when Turbulent ends, so during
     * turbulence it still holds the previous settled value.
     */
    private HostToPartitionsMapping _mapping;

    public MembershipPollingThread(GridConnectionImpl connection) throws MessagingException {
        _connection = connection;
        _relaxedCount = 0;
        _state = MembershipState.Turbulent;
        _mapping = HostToPartitionsMapping.getCurrent(_connection);
    }

    public HostToPartitionsMapping getCurrent() {
        return _mapping;
    }

    @Override
    public void run() {

        while(true) {
            try {
                if (!_mapping.equals(HostToPartitionsMapping.getCurrent(_connection))) {
                    _state = MembershipState.Turbulent;
                    _log.info("Membership state changed from relaxed to turbulent.");
                }

                switch (_state) {
                    case Relaxed: {
                        Thread.sleep(RELAXED_WAIT_TIME);
                    }
                    break;
                    case Turbulent: {
                        HostToPartitionsMapping cur = null, prev;
                        prev = HostToPartitionsMapping.getCurrent(_connection);
                        _relaxedCount = 0;
                        // A change resets the count to 0 and the increment below makes it 1, so
                        // nine more unchanged 10-second samples are then needed. With no change
                        // the loop runs ten times, about 100 seconds.
                        while (_relaxedCount < RELAXED_THRESHOLD) {
                            cur = HostToPartitionsMapping.getCurrent(_connection);
                            if (!cur.equals(prev)) {
                                _relaxedCount = 0;
                            }
                            prev = cur;
                            notifyObservers(cur);
                            Thread.sleep(TURBULENT_WAIT_TIME);
                            _relaxedCount++;
                        }
                        _log.info("Membership state changed from turbulent to relaxed.");
                        _state = MembershipState.Relaxed;
                        _relaxedCount = 0;
                        _mapping = cur;
                    }
                    break;
                }
            }
            catch(InterruptedException e)
            {
                _log.error("Exception thrown while polling.", e);
            }
            catch(Exception e) {
                _log.error("Exception thrown while polling.", e);
            }
        }
    }
}
