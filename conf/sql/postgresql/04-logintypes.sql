-- The login types of the dashboard login (LoginType.getLoginTypeDescription); a row that is there
-- already stays. The use case "DASHBOARD" that links user groups to them is in 04-usecases.sql.
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (1, 'Login with AccessPass') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (2, 'Login with Password') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (3, 'Login with Password and AccessPass') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (4, 'Login with Password and MailOtp') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (5, 'Login with Password and TOTP') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (6, 'Login with Password and Fido') ON CONFLICT (loginTypeId) DO NOTHING;
INSERT INTO secpki.LoginType (loginTypeId, Description) VALUES (7, 'Login with Fido') ON CONFLICT (loginTypeId) DO NOTHING;
