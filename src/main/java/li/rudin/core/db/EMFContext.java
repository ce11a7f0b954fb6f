package li.rudin.core.db;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Holds one entity manager per thread for a single factory; the factory itself is shared across
 * threads.
 */
public class EMFContext {

    private final EntityManagerFactory factory;
    private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

    public EMFContext(EntityManagerFactory factory){
        this.factory = factory;
    }

    /**
     * Returns the calling thread's manager, making a new one when it has none or it was closed.
     */
    public EntityManager getOrCreateEntityManager(){
        EntityManager em = entityManager.get();
        // A closed manager stays in the thread-local, so it is replaced rather than handed back.
        if(em == null || !em.isOpen()){
            em = factory.createEntityManager();
            entityManager.set(em);
        }
        return em;
    }

    public EntityManagerFactory getFactory() { return factory; }
}
