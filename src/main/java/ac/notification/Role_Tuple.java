/*
 * Pairs a role with an optional composite role and caches each pair under a name;system;client
 * key. Equal pairs therefore share one instance, and identity-based set operations deduplicate
 * them.
 */
package ac.notification;

import cn.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class Role_Tuple {

    /**
     * Holds every tuple created in the process; nothing here removes entries.
     */
    private static final HashMap<String, Role_Tuple> instances = new HashMap<>();

    private final Role role;        // single role or composite role
    private final Role composite;   // null or the composite role

    // Creates a new tuple or retrieves the existing one
    public static Role_Tuple createTuple (Role role, Role composite) {
        String key = makeKey(role, composite);

        if (!instances.containsKey(key)) {
            instances.put(key, new Role_Tuple(role, composite));
        }

        return instances.get(key);
    }

    /**
     * Example: a role named R in system S, client 100, with no composite gives "R;S;100". With
     * composite C in the same system and client it gives "R;S;100;C;S;100". A null role throws
     * NullPointerException here.
     */
    private static String makeKey(Role role, Role composite) {
        String single = role.name + ";" + role.system + ";" + role.client;
        return composite == null ? single :
                single + ";" + composite.name + ";" + composite.system + ";" + composite.client;
    }

    private Role_Tuple(Role role, Role composite) {
        this.role      = role;
        this.composite = composite;
    }

    public Role getRole() {
        return role;
    }

    public String getCompositeName() {
        if (composite == null) return "";
        return composite.name;
    }

    @Override
    public int hashCode(){
        return Objects.hash(role, composite);
    }

    /**
     * HashSet falls back to Object.equals, which is identity here, so this only merges tuples that
     * came from createTuple with the same key. The result is not in input order.
     */
    public static ArrayList<Role_Tuple> uniquify(ArrayList<Role_Tuple> inputList){
        Set<Role_Tuple> uniqueSet = new HashSet<>(inputList);
        return new ArrayList<>(uniqueSet);
    }


}
