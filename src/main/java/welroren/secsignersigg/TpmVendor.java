/*
 * Maps TPM vendor ID strings, each written as "id:" followed by eight hex digits, to vendor
 * constants. The private id field has no getter, so fromId is the only member that reads it.
 */
package welroren.secsignersigg;

/**
 * TPM vendor IDs.
 */
public enum TpmVendor {

    AMD("id:414D4400"),
    Atmel("id:41544D4C"),
    Broadcom("id:4252434D"),
    Cisco("id:4353434F"),
    FlysliceTechnologies("id:464C5953"),
    HPE("id:48504500"),
    IBM("id:49424d00"),
    Infineon("id:49465800"),
    Intel("id:494E5443"),
    Lenovo("id:4C454E00"),
    Microsoft("id:4D534654"),
    NationalSemiconductor("id:4E534D20"),
    Nationz("id:4E545A00"),
    NuvotonTechnology("id:4E544300"),
    Qualcomm("id:51434F4D"),
    SMSC("id:534D5343"),
    STMicroelectronics("id:53544D20"),
    Samsung("id:534D534E"),
    Sinosun("id:534E5300"),
    TexasInstruments("id:54584E00"),
    Winbond("id:57454300"),
    FuzhoukRockchip("id:524F4343"),
    Google("id:474F4F47"),

    FidoConformanceTestFakeManufacturer("id:FFFFF1D0");


    private final String id;

    TpmVendor(String id) {
        this.id = id;
    }


    /**
     * Compares ignoring case, so "id:49424D00" matches IBM even though IBM's ID is stored in
     * lowercase. A null or unlisted id returns null.
     */
    public static TpmVendor fromId(String id) {
        for (TpmVendor v : values()) {
            if (v.id.equalsIgnoreCase(id)) {
                return v;
            }
        }
        return null;

    }



}
