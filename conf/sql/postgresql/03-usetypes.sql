-- The kinds of uses that the history of the SecSign IDs records (SecSignIdUseBL stores a use only
-- if its type is listed here and active); a type that is there already stays.
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (3, 'SecSign ID login', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (4, 'SecSign ID login denied', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (19, 'E-mail sent', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (28, 'Password login', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (31, 'Mail OTP login', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (33, 'Migrated', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (35, 'TOTP login', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (36, 'TOTP login failed', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
INSERT INTO secpki.SecSignIDUseType (SecSignIDUseTypeId, Description, saveActive) VALUES (46, 'FIDO login', 1) ON CONFLICT (SecSignIDUseTypeId) DO NOTHING;
