package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A product of the server: a default user group, named and with its id, whose members may use the
 * listed data processes (REST methods).
 */
public abstract class Product extends DefaultUserGroup {

    private final String userGroupName;
    private final String userGroup;
    /** The second id of the product definition; no caller reads it. */
    private final String secondId;
    private final List<String> methods;

    protected Product(String userGroupName, String userGroup, String secondId, String... methods) {
        super(userGroupName, userGroup, secondId, methods);
        this.userGroupName = userGroupName;
        this.userGroup = userGroup;
        this.secondId = secondId;
        // The unmodifiable view is backed by the varargs array, so an array passed in directly
        // must not be changed afterwards.
        this.methods = Collections.unmodifiableList(Arrays.asList(methods));
    }

    /**
     * @return the products the server defines
     */
    public static List<Product> getProducts() {
        // New instances on every call. The order decides which product findByMethod returns when
        // two grant the same method.
        return Arrays.asList(new SignaturePortalUserPreset(), new SigVerificationApi(), new PortfolioDownloadApi());
    }

    /**
     * @return the first product that grants the data process, or null
     */
    public static Product findByMethod(String method) {
        for (Product product : getProducts()) {
            // Exact, case-sensitive match of the full method name.
            if (product.methods.contains(method)) {
                return product;
            }
        }
        // No product grants the method.
        return null;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    /**
     * @return the id of the product's user group
     */
    public String getUserGroup() {
        return userGroup;
    }
}
