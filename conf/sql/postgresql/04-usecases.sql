-- The use case of the dashboard login, to which the start links the login methods of the default
-- user groups (DefaultUserGroup, GrpLoginMethodRepository.assignLoginMethods).
INSERT INTO secpki.GrpLoginUseCase (description) SELECT 'DASHBOARD' WHERE NOT EXISTS (SELECT 1 FROM secpki.GrpLoginUseCase WHERE description = 'DASHBOARD');
