-- The types that the jobs list or look up by the ids that the code gives them; a row that is there already stays.
-- The password policy types (PasswordPolicyResource, the callers of getPasswordPolicy): 1 PIN account, 2 the
-- dashboard's SecSign ID passwords, 3 the passwords that the server generates, 4 the app, 5 and 6 the OTPs sent
-- by SMS and by e-mail, 8 restore codes, 9 remote signatures.
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (1, 'PIN & Account') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (2, 'Dashboard') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (3, 'SecSign ID server') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (4, 'SecSignID App') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (5, 'SMS OTP') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (6, 'E-mail OTP') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (8, 'Restore code') ON CONFLICT (PolicyTypeId) DO NOTHING;
INSERT INTO secpki.PolicyType (PolicyTypeId, description) VALUES (9, 'Remote Signature') ON CONFLICT (PolicyTypeId) DO NOTHING;
-- The certificate service manager types (CertSrvMgrTypeDao.getTypeName, CertSrvMgrTypeResource).
INSERT INTO secpki.CertSrvMgrType (CertSrvMgrTypeId, ShortName, Description) VALUES (1, 'D-Trust CSM', 'D-Trust Certificate Service Manager') ON CONFLICT (CertSrvMgrTypeId) DO NOTHING;
INSERT INTO secpki.CertSrvMgrType (CertSrvMgrTypeId, ShortName, Description) VALUES (2, 'D-Trust CSM Test', 'D-Trust Certificate Service Manager Test') ON CONFLICT (CertSrvMgrTypeId) DO NOTHING;
-- The remote signature provider types (RemSigProvTypeBo.getTypeName, RemSigProvTypeHandler).
INSERT INTO secpki.RemSigProvType (RemSigProvTypeId, shortName, description) VALUES (1, 'sign-me', 'sign-me production') ON CONFLICT (RemSigProvTypeId) DO NOTHING;
INSERT INTO secpki.RemSigProvType (RemSigProvTypeId, shortName, description) VALUES (2, 'sign-me Test', 'sign-me test') ON CONFLICT (RemSigProvTypeId) DO NOTHING;
INSERT INTO secpki.RemSigProvType (RemSigProvTypeId, shortName, description) VALUES (3, 'Swisscom', 'Swisscom production') ON CONFLICT (RemSigProvTypeId) DO NOTHING;
INSERT INTO secpki.RemSigProvType (RemSigProvTypeId, shortName, description) VALUES (4, 'Swisscom Test', 'Swisscom test') ON CONFLICT (RemSigProvTypeId) DO NOTHING;
INSERT INTO secpki.RemSigProvType (RemSigProvTypeId, shortName, description) VALUES (5, 'Docusign DSA', 'Docusign DSA') ON CONFLICT (RemSigProvTypeId) DO NOTHING;
-- The NameID formats of SAML, one of which a service provider names as its NameID format
-- (SamlAttrFormatTypeDao.getFormatName); shipped, so fixed.
INSERT INTO secpki.SamlAttrFrmtType (SamlAttrFrmtTypeId, Description, FixedType) VALUES (1, 'urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified', 1) ON CONFLICT (SamlAttrFrmtTypeId) DO NOTHING;
INSERT INTO secpki.SamlAttrFrmtType (SamlAttrFrmtTypeId, Description, FixedType) VALUES (2, 'urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress', 1) ON CONFLICT (SamlAttrFrmtTypeId) DO NOTHING;
INSERT INTO secpki.SamlAttrFrmtType (SamlAttrFrmtTypeId, Description, FixedType) VALUES (3, 'urn:oasis:names:tc:SAML:2.0:nameid-format:persistent', 1) ON CONFLICT (SamlAttrFrmtTypeId) DO NOTHING;
INSERT INTO secpki.SamlAttrFrmtType (SamlAttrFrmtTypeId, Description, FixedType) VALUES (4, 'urn:oasis:names:tc:SAML:2.0:nameid-format:transient', 1) ON CONFLICT (SamlAttrFrmtTypeId) DO NOTHING;
