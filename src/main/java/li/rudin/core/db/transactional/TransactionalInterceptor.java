/*
 * Wraps each Transactional-intercepted call in transactions on every persistence unit the producer
 * has cached so far. A transaction that is already active belongs to an enclosing call, so nested
 * calls join it and neither begin nor commit it. The interceptor begins the transactions it owns
 * before the call proceeds and commits them in order after the call returns. On any exception it
 * rolls back those still active and rethrows.
 */
package li.rudin.core.db.transactional;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityTransaction;

import li.rudin.core.db.EMFContext;
import li.rudin.core.db.EntityManagerProducer;

import org.slf4j.Logger;

@Transactional
@Interceptor
public class TransactionalInterceptor implements Serializable{

    private static final long serialVersionUID = -1805712126991388844L;

    @Inject
    EntityManagerProducer emProducer;
    @Inject
    Logger logger;

    @AroundInvoke
    public Object manageTransaction(InvocationContext ctx) throws Exception {
        Map<String, EMFContext> contextMap = emProducer.getContextMap();

        List<EntityTransaction> transactions = new ArrayList<>();
        // Only units already in the map are covered. A unit whose factory is first created inside
        // the intercepted method gets no transaction from this call.
        for(EMFContext context : contextMap.values()){
            EntityTransaction tx = context.getOrCreateEntityManager().getTransaction();
            // An active transaction is left out of the list so that the enclosing call stays
            // responsible for committing or rolling it back.
            if(!tx.isActive()){
                transactions.add(tx);
            }
        }

        try {
            logger.debug("Beginning {} transaction(s) in thread: {} for method: {}", transactions.size(), Thread.currentThread().getName(), ctx.getTarget().getClass().getName()+"."+ctx.getMethod().getName());
            for(EntityTransaction tx : transactions){
                tx.begin();
            }
            Object result = ctx.proceed();
            logger.debug("Commiting {} transaction(s) in thread: {}", transactions.size(), Thread.currentThread().getName());
            // Commits run one by one; if a later commit throws, earlier units stay committed and
            // the catch block then rolls back only those still active.
            for(EntityTransaction tx : transactions){
                tx.commit();
            }
            return result;
        }catch (Exception e) {
            logger.debug("Rolling back {} transaction(s) in thread: {}", transactions.size(), Thread.currentThread().getName());
            logger.error("manageTransaction", e);
            for(EntityTransaction tx : transactions){
                // This skips transactions that already committed before a later step threw, since
                // rollback on an inactive transaction would throw.
                if(tx.isActive()){
                    tx.rollback();
                }
            }
            throw e;
        }
    }
}
