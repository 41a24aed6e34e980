/*
 * Converts signer types between lower-case names and integer codes in both directions, and answers
 * type questions for a bare code, a signer pattern or a step signer. The static helpers work on
 * codes and names alone. An instance keeps a code and a name, and when it is built from a pattern
 * or a step signer it keeps that object too. Pattern-backed instances read the pattern's context
 * index on each is-check instead of the stored code. Only step-signer-backed instances can return
 * true from isDelegated.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * A normalizer to interpret the different types a signer can 
 * be in different contexts.
 *
 */
public class SignerType {
    private String typeName;
    private int typeCode;

    private WrkflSgnrPattern pattern;
    private WorkflStepSigner stepSigner;

    /**
     * Matching ignores case, so "Group" and "GROUP" both give 2.
     */
    public static int typeCodeOf(String name) {
        if (name != null) {
            switch (name.toLowerCase()) {
                case "user":
                    return 1; 
                case "group":
                    return 2;
                case "placeholder":
                    return 4;
                case "bulksignature":
                    return 8;
                case "delegate":
                    return 5;
                case "substitute":
                    return 6;
                case "external":
                    return 3;
                case "remoteuser":
                    return 1001;
                case "remotegroup":
                    return 1000;
                case "permalinkplaceholder":
                    return 7;
                default:
                    break;
            }
        }
        // A null name or any unlisted name falls back to 1, the same code as "user".
        return 1;
    }

    /**
     * Inverse of typeCodeOf for the ten listed codes; any other code is logged and mapped to
     * "user", so typeNameOf(99) returns "user".
     */
    public static String typeNameOf(int code) {
        switch (code) {
            case 1: 
                return "user";
            case 2:
                return "group";
            case 4:
                return "placeholder";
            case 8:
                return "bulksignature";
            case 5:
                return "delegate";
            case 6:
                return "substitute";
            case 3:
                return "external";
            case 1001:
                return "remoteuser";
            case 1000:
                return "remotegroup";
            case 7:
                return "permalinkplaceholder";
            default:
                Logger.logTrace("Unknown signature portal signer type. Use USER as default.");
                return "user";
        }
    }
    
    /**
     * A null signer type id returns false before the placeholder flag is read; otherwise either
     * type id 4 or the flag is enough.
     */
    public static boolean isPlaceholderSigner(WorkflStepSigner signer) {
        if (signer == null || signer.getWorkflSignerTypeId() == null) {
            return false;
        }
        return signer.getWorkflSignerTypeId().intValue() == 4
                || signer.getIsPlaceholder();
    }

    public static boolean isExternalSigner(WorkflStepSigner signer) {
        if (signer == null || signer.getWorkflSignerTypeId() == null) {
            return false;
        }
        return signer.getWorkflSignerTypeId().intValue() == 3
                || signer.getIsExtern();
    }
    
    /**
     * Unlike the two checks above, only type id 7 counts here and no separate flag is read.
     */
    public static boolean isPermalinkSigner(WorkflStepSigner signer) {
        if (signer == null || signer.getWorkflSignerTypeId() == null) {
            return false;
        }
        return signer.getWorkflSignerTypeId().intValue() == 7;
    }

    /**
     * Stores the name exactly as given, so new SignerType("Foo") has typeName "Foo" but typeCode
     * 1, and getTypeName need not equal typeNameOf(getTypeCode()).
     */
    public SignerType(String typeName) {
        this.typeName = typeName;
        this.typeCode = SignerType.typeCodeOf(typeName);
    }

    public SignerType(int typeCode) {
        this.typeCode = typeCode;
        this.typeName = SignerType.typeNameOf(typeCode);
    }

    /**
     * Uses the pattern's context index as the type code; a null index makes the intValue call
     * throw a NullPointerException.
     */
    public SignerType(WrkflSgnrPattern pattern) {
        this(pattern.getWrkflContextIndex().intValue());
        this.pattern = pattern;
    }

    public SignerType(WorkflStepSigner stepSigner) {
        this(stepSigner.getWorkflSignerTypeId().intValue());
        this.stepSigner = stepSigner;
    }

    public String getTypeName() {
        return typeName;
    }
    
    public int getTypeCode() {
        return typeCode;
    }

    public boolean isUser() {
        return typeCode == 1; 
    }

    public boolean isRemoteUser() {
        // When a pattern is present, its current context index decides and the stored typeCode is
        // ignored.
        if (pattern != null) {
            return pattern.getWrkflContextIndex().intValue() == 1001;
        } else {
            return typeCode == 1001;
        }
    }

    public boolean isExternal() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex().intValue() == 3;
        } else {
            return typeCode == 3;
        }
    }
    
    public boolean isGroup() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex().intValue() == 2;
        } else {
            return typeCode == 2;
        }
    }

    public boolean isRemoteGroup() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex().intValue() == 1000;
        } else {
            return typeCode == 1000;
        }
    }

    public boolean isPlaceholder() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex().intValue() == 4;
        } else {
            return typeCode == 4;
        }
    }
    
    /**
     * Returns true only for a step-signer-backed instance whose substitute flag passes
     * isExactlyTrue.
     */
    public boolean isDelegated() {
        if (stepSigner != null) {
            return SoapUtils.isExactlyTrue(stepSigner.getIsSubstitute());
        } else {
            return false;
        }
    }
}
