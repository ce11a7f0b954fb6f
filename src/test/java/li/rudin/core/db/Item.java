/*
 * Minimal entity keyed by its name, so two saves of one name clash.
 */
package li.rudin.core.db;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Item {

    @Id
    String name;

    Item() {}

    Item(String name){
        this.name = name;
    }
}
