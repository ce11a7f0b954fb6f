/*
 * Bean whose transactional save persists one Item in each of units a and b and throws on a blank
 * name, leaving the interceptor to undo both writes. main saves each argument and prints unit a's
 * names.
 */
package li.rudin.core.db;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import li.rudin.core.db.transactional.Transactional;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class Example {

    @Inject @PersistenceContext(unitName = "a")
    EntityManager a;
    @Inject @PersistenceContext(unitName = "b")
    EntityManager b;

    @Transactional
    public void save(String name){
        a.persist(new Item(name));
        b.persist(new Item(name));
        // The check follows both persists, so a rollback has rows to undo.
        if(name.trim().isEmpty()){
            throw new IllegalArgumentException("empty name");
        }
    }

    public static void main(String[] args){
        WeldContainer container = new Weld().initialize();
        Example example = container.select(Example.class).get();
        for(String name : args){
            try {
                example.save(name);
            }catch(IllegalArgumentException e){
                System.out.println("Rolled back: " + e.getMessage());
            }
            System.out.println("Unit a holds " + example.a.createQuery("select name from Item").getResultList());
        }
        container.shutdown();
    }
}
