/*
 * Tracks the grid's host-to-partition mapping on a background loop and passes each sampled mapping
 * to registered observers while membership is changing. It starts Turbulent, so the first pass of
 * run() samples and notifies at once. After ten samples counted from the last change it switches
 * to Relaxed and keeps the last sample. From then on it only compares against that sample every 30
 * s, until the mapping differs again.
 */
package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.messaging.MessagingException;
import com.scaleout.client.util.HostToPartitionsMapping;
import com.gallenia.modules.connectors.common.HostToPartitionMappingObservable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MembershipPollingThread extends HostToPartitionMappingObservable implements Runnable {
    static Logger _log = LogManager.getLogger(MembershipPollingThread.class);

    private final GridConnectionImpl _connection;
   
    private final long RELAXED_WAIT_TIME = 30000;
    private final long TURBULENT_WAIT_TIME = 10000;

    private final int RELAXED_THRESHOLD = 10;    
    
    // amount of consecutive iterations to show a relaxed membership before considering the cluster relaxed.
    private int _relaxedCount;
    
    private MembershipState _state;
    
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

    public void run() {
        while (true) {
            try {
                // Compares against the mapping saved when the loop last turned Relaxed; any
                // difference forces a full new round of sampling.
                if(!_mapping.equals(HostToPartitionsMapping.getCurrent(_connection))) {
                    _state = MembershipState.Turbulent;
                    _log.info("Membership state changed from relaxed to turbulent.");
                }
                
                switch (_state) {
                case Relaxed:
                    Thread.sleep(RELAXED_WAIT_TIME);
                    break;
                case Turbulent:
                	HostToPartitionsMapping cur = null;
                	HostToPartitionsMapping prev = HostToPartitionsMapping.getCurrent(_connection);
                	_relaxedCount = 0;
                	// A changed sample resets the count to 0 before the increment, so the loop
                	// ends on the tenth sample counted from the last change, after ten 10 s
                	// sleeps; observers receive every sample, changed or not.
                	while(_relaxedCount < RELAXED_THRESHOLD) {
                		cur = HostToPartitionsMapping.getCurrent(_connection);
                        if(!cur.equals(prev)) {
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
                	// cur is the last sample taken; it becomes the reference for later Relaxed
                	// checks and what getCurrent() returns.
                	_mapping = cur;

                    break;
                }
            } catch (InterruptedException e) {
                _log.error("Exception thrown while polling.", e);
                // An interrupt stops the polling: the flag is kept and the loop left.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Any other failure is logged and the loop goes on; if it came mid-sampling the
                // state is still Turbulent, so the next pass restarts the count from zero.
                _log.error("Exception thrown while polling.", e);
            }
        }
    }
}
