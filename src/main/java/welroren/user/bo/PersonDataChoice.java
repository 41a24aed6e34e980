package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class PersonDataChoice extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "choice",
    };

    protected String choice;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }
}
