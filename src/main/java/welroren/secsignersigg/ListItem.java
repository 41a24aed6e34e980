/*
 * Serializable bean identifying an item by a Long id, a name and an owner id, plus a type code;
 * the boxed fields read null until set.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class ListItem implements Serializable {

  private static final long serialVersionUID = 100010L;

  private Long id;

  private String name;

  private Long ownerId;

  private Integer type;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Long getId() {
    return id;
  }

  public Long getOwnerId() {
    return ownerId;
  }

  public Integer getType() {
    return type;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setOwnerId(Long ownerId) {
    this.ownerId = ownerId;
  }
}
