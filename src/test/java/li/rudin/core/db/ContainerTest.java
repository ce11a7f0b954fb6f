/*
 * Boots a Weld container before each test and checks, through Example's managers for units a and
 * b, that a transactional save commits or rolls back on both units together. It also checks that
 * injected managers match the producer's per-thread ones, and that destroy and shutdown close
 * managers and factories.
 */
package li.rudin.core.db;

import static org.junit.Assert.*;

import javax.persistence.EntityManagerFactory;
import javax.persistence.RollbackException;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContainerTest {

    private WeldContainer container;
    private EntityManagerProducer producer;
    private Example example;

    @Before
    public void start(){
        container = new Weld().initialize();
        producer = container.select(EntityManagerProducer.class).get();
        example = container.select(Example.class).get();
    }

    @After
    public void stop(){
        if(container.isRunning()){
            container.shutdown();
        }
    }

    /**
     * Counts through a fresh manager from the unit's factory, so only committed rows are seen.
     */
    private long count(String unit){
        return producer.getContextMap().get(unit).getFactory().createEntityManager()
                .createQuery("select count(*) from Item", Long.class).getSingleResult();
    }

    @Test
    public void givesEachThreadOneManagerPerUnit(){
        assertSame(example.a, producer.getOrCreateEntityManager("a"));
    }

    @Test
    public void commitsEveryUnit(){
        example.save("apple");
        assertEquals(1, count("a"));
        assertEquals(1, count("b"));
        // Calls save inside a transaction already open on unit a; the test requires only that this
        // completes without throwing.
        example.a.getTransaction().begin();
        example.save("pear");
        example.a.getTransaction().commit();
    }

    @Test
    public void rollsBackEveryUnitAndRethrows(){
        Exception e = assertThrows(IllegalArgumentException.class, () -> example.save(""));
        assertEquals("empty name", e.getMessage());
        assertEquals(0, count("a") + count("b"));
        assertNoneActive();
    }

    @Test
    public void failingLastCommitRethrowsItsException(){
        // Commits an Item named x to unit b, then clears b so save("x") clashes on the key only at
        // commit.
        example.b.getTransaction().begin();
        example.b.persist(new Item("x"));
        example.b.getTransaction().commit();
        example.b.clear();
        assertThrows(RollbackException.class, () -> example.save("x"));
        assertEquals(1, count("b"));
        assertNoneActive();
    }

    private void assertNoneActive(){
        assertFalse(example.a.getTransaction().isActive() || example.b.getTransaction().isActive());
    }

    @Test
    public void closesManagersAndFactories(){
        // Destroying the bean must close its injected manager, while the producer still gives this
        // thread an open one.
        container.destroy(example);
        assertFalse(example.a.isOpen());
        assertTrue(producer.getOrCreateEntityManager("a").isOpen());
        EntityManagerFactory factory = producer.getContextMap().get("a").getFactory();
        container.shutdown();
        assertFalse(factory.isOpen());
    }
}
