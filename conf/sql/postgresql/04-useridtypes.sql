-- The user ID types under the ids that the code gives them (UserIdService.loadUserId reads the type
-- of each user): 1 X.509 certificate, 4 PIN account, 17 SecSign ID (mobile), 32 special user ID.
INSERT INTO secpki.UserIdType (UserIdTypeId) VALUES (1), (4), (17), (32) ON CONFLICT (UserIdTypeId) DO NOTHING;
