-- The login types of the dashboard login (LoginType.getLoginTypeDescription) and the use case
-- "DASHBOARD" whose login settings link user groups to them; a row that is there already stays.
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (1, 'Login with AccessPass') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (2, 'Login with Password') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (3, 'Login with Password and AccessPass') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (4, 'Login with Password and MailOtp') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (5, 'Login with Password and TOTP') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (6, 'Login with Password and Fido') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (7, 'Login with Fido') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.GrpLoginUseCase (grpLoginUseCaseId, description) VALUES (1, 'DASHBOARD') ON CONFLICT (grpLoginUseCaseId) DO NOTHING;
