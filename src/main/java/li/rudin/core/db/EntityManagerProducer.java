/*
 * Produces JPA EntityManagers for CDI injection, keyed by persistence unit name, and keeps one
 * factory context per unit in a shared map for the application's lifetime. An injection point
 * names its unit through its PersistenceContext annotation. The first request for a unit creates
 * that unit's factory. Every cached factory is closed when the bean is destroyed.
 */
package li.rudin.core.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

@ApplicationScoped
public class EntityManagerProducer {

    private final Map<String, EMFContext> contextMap = new ConcurrentHashMap<>();

    @PreDestroy
    public void destroy(){
        for(EMFContext ctx : contextMap.values()){
            ctx.getFactory().close();
        }
    }

    @Dependent
    @Produces
    public EntityManager produceEntityManager(InjectionPoint injectionPoint) {
        PersistenceContext context = injectionPoint.getAnnotated().getAnnotation(PersistenceContext.class);
        String unitName = context.unitName();
        return getOrCreateEntityManager(unitName);
    }

    /**
     * The method is synchronized because the lookup followed by put is not atomic on its own.
     * Without the lock, two threads asking for a new unit could each build a factory.
     */
    public synchronized EntityManager getOrCreateEntityManager(String unitName){
        EMFContext ctx = getContextMap().get(unitName);
        if(ctx == null){
            ctx = new EMFContext(Persistence.createEntityManagerFactory(unitName));
            getContextMap().put(unitName,ctx);
        }

        return ctx.getOrCreateEntityManager();
    }

    /**
     * The container calls this when a produced dependent EntityManager's scope ends, closing it.
     */
    public void disposeEntityManager(@Disposes EntityManager em) {
        em.close();
    }

    public Map<String, EMFContext> getContextMap() { return contextMap; }
}
