package com.wm.app.prt.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exclusive-or join: the first satisfied kid wins and events from the other kids become drops.
 * Per-id state is Object[]{expiry Long, List of kid strings that were not yet satisfied}.
 */
public class JoinExpressionXor extends JoinExpression {
    private final String id;
    private final long timeout;
    /**
     * 1000 ms x 60 x 60 x 24 x 7 x 6 = 3,628,800,000 ms, i.e. six weeks. The 1000L keeps the
     * product in long arithmetic.
     */
    private static final long DEFAULT_XOR_TIMEOUT = 1000L * 60 * 60 * 24 * 7 * 6;
    private List kids;

    public JoinExpressionXor(String id, long timeout) {
        super();
        this.id = id;
        this.timeout = timeout;
    }

    @Override
    public void setKids(List kids) {
        this.kids = kids;
    }

    @Override
    public JoinResult evaluate(Map receivedEvents, Map state) {
        long now = System.currentTimeMillis();
        Object[] savedState = (Object[]) state.get(id);
        Long expiry = savedState == null ? null : (Long) savedState[0];

        // check the timeout & pruning
        if (expiry != null && expiry >= now) {
            // Inside the window after an earlier match, nothing is re-evaluated. Any event whose
            // toString occurs as a substring of a remaining kid's string is dropped.
            List unsatisfiedKids = (List) savedState[1];
            JoinResult pruned = new JoinResult();
            Iterator iter = receivedEvents.values().iterator();
            while (iter.hasNext()) {
                Object event = iter.next();
                for (int i = 0; i < unsatisfiedKids.size(); i++) {
                    if (((String) unsatisfiedKids.get(i)).indexOf(event.toString()) == -1) {
                    } else {
                        pruned.getDrops().add(event);
                    }
                }
            }
            // The state entry is removed here only when it was stored with no unsatisfied kids.
            if (unsatisfiedKids.isEmpty()) {
                state.remove(id);
            }
            // since expression of this id has been already sentified by a previous
            // match; let's say it hasn't by setting notyetsatisfied.
            // any else don't matter as will be override by parent as drops
            pruned.setNotYetSatisfied();
            return pruned;
        } // if the timout has expired or before the timout, all events should be iterated for evaluation.

        JoinResult result = new JoinResult();
        List unsatisfiedKids = new ArrayList();
        // kids must be set through setKids before evaluate or getStringRep; otherwise these loops
        // throw NullPointerException.
        for (int i = 0; i < kids.size(); i++) {
            JoinExpression kid = (JoinExpression) kids.get(i);
            // Every kid is evaluated even after a match, so events from later kids can still be
            // turned into drops.
            JoinResult kidResult = kid.evaluate(receivedEvents, state);
            if (kidResult.isNotYetSatisfied()) {
                unsatisfiedKids.add(kid.toString());
            } else if (!result.isSatisfied()) {
                // if there is only an advancing branch, isSatisfied will be set
                // here.
                // else if there is more than one advancing branch, it will be
                // the next branch.
                // any already drops & matches from the current advancing branch
                // also get copied below.
                // only the first match is enough, set isSatisfied & for all the
                // rest of the current branch set kid satisfied as drops
                result.copyAll(kidResult);
                result.setSatisfied();
            } else {
                // for all the rest of branches other than the first advacing
                // branch, if any, set all events as drops.
                // setting kid as matches will break further / parent evaluation
                result.copyAllAsDrops(kidResult);
            }
        }
        // if satisfied clean as all the drops;
        if (result.isSatisfied()) {
            Iterator iter = receivedEvents.values().iterator();
            while (iter.hasNext()) {
                Object event = iter.next();
                for (int i = 0; i < unsatisfiedKids.size(); i++) {
                    // Events already recorded as matches or drops are skipped, so they are not
                    // added twice here.
                    if (((String) unsatisfiedKids.get(i)).indexOf(event.toString()) == -1) {
                    } else if (result.getMatches().contains(event) || result.getDrops().contains(event)) {
                    } else {
                        result.getDrops().add(event);
                    }
                }
            }
            // For example, timeout 60000 stores now + 60000. A timeout of 0 or less stores now +
            // six weeks.
            Long expire = now + (timeout > 0 ? timeout : DEFAULT_XOR_TIMEOUT);
            state.put(id, new Object[] {expire, unsatisfiedKids});
            // Flags that the state map was changed by this evaluation.
            result.setStateDirty(true);

            // pruning - at the timeout (and after timeout event), the pruning
            // s/b done before evaluate, instead of after sntified
        }

        return result;
    }

    @Override
    public String getStringRep() {
        // For example, "(xor:x1:60000 k1 k2)". The ":timeout" part is left out when timeout is 0
        // or less, and kids are written through toString.
        StringBuffer buf = new StringBuffer();
        buf.append("(xor:").append(id);
        if (timeout > 0) {
            buf.append(':').append(timeout);
        }
        buf.append(' ');
        for (int i = 0; i < kids.size(); i++) {
            buf.append(kids.get(i));
            if (i < kids.size() - 1) {
                buf.append(' ');
            }
        }
        buf.append(')');
        return buf.toString();
    }
}
