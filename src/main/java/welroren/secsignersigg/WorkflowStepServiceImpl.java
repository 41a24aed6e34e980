package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Service for looking up workflow portfolio steps and their signers and for building the map views
 * of a step. It keeps per-instance caches, so one instance serves a single request context and its
 * session and connection.
 */
@ServiceComponent
public class WorkflowStepServiceImpl implements WorkflowStepService {

   @InjectDependency
   private RequestContext services;
   @InjectDependency
   private Connection connection;
   @InjectDependency
   private ServerSession session;

   /**
    * Lazily created by findStepById. Entries are never evicted or refreshed, except that a call
    * with useCache false overwrites the entry with a fresh database read.
    */
   protected Map<Long, WorkflPfStep> stepCache;
   /**
    * Keyed by (step ID, portfolio ID). It is filled only by listSignersByIds, and an empty list
    * from the DAO is cached like any other list.
    */
   protected Map<Pair<Long, Long>, List<WflPfStepSigner>> signerCache;

   /**
    * Loads a step and rejects it with 403 when it belongs to a different portfolio. This stops a
    * caller from reaching a foreign step by pairing it with a portfolio it may access.
    */
   @Override
   public WorkflPfStep getCurrentStep(@NotNull Long portfolioId, @NotNull Long workflPfStepId) throws SQLException, SecResultException {
      WorkflPfStep workflPfStep = this.getStepForSigner(workflPfStepId);
      if (!portfolioId.equals(workflPfStep.getPortfolioId())) {
         throw new SecResultException("The workflow step with ID '" + workflPfStepId + "' does not belong to the portfolio with ID '" + portfolioId + "'.", 403);
      } else {
         return workflPfStep;
      }
   }

   @Override
   public WorkflPfStep getStepForSigner(Long workflPfStepId) throws SQLException, SecResultException {
      return this.getStepForSignerWithInfo(workflPfStepId, true);
   }

   @Override
   public WorkflPfStep getStepForSignerWithInfo(Long workflPfStepId, boolean useCache) throws SQLException, SecResultException {
      if (workflPfStepId == null) {
         throw new SecResultException("Cannot get workflow portfolio step. Workflow Step ID is null.", 400);
      } else {
         if (this.stepCache == null) {
            this.stepCache = new HashMap<>();
         }

         // A null entry counts as a miss, so a missing step is looked up again on every call and
         // never cached.
         if (useCache && this.stepCache.get(workflPfStepId) != null) {
            return this.stepCache.get(workflPfStepId);
         } else {
            WorkflPfStep portfolio;
            try {
               portfolio = BlFactory.getInstance(WorkflPfStepDao.class).getById(workflPfStepId, this.connection);
            } catch (SecSignerException ex) {
               throw RestRequest.notFound("workflow step", workflPfStepId, ex);
            }

            if (portfolio == null) {
               throw RestRequest.notFound("workflow step", workflPfStepId);
            } else {
               this.stepCache.put(workflPfStepId, portfolio);
               return portfolio;
            }
         }
      }
   }

   /**
    * With no user ID, only an external session can be a signer, and only when both its step ID and
    * portfolio ID match. Results for known users are memoised in the session, so later changes to
    * the signer list are not seen for the rest of the session.
    */
   @Override
   public boolean canSign(WorkflPortfolio workflPortfolio, Long userId, WorkflPfStep workflPfStep) throws SQLException, SecSignerException, SecResultException {
      if (workflPortfolio != null && workflPfStep != null) {
         if (userId == null) {
            if (this.session instanceof ExternalSession) {
               Long externSignerStepId = ((ExternalSession) this.session).getWorkflowStepId();
               Long portfolioId = ((ExternalSession) this.session).getPortfolioId();
               // The step ID must match before the portfolio ID is compared. A step match with a
               // portfolio mismatch still yields false.
               return !workflPfStep.getId().equals(externSignerStepId) ? false : workflPortfolio.getId().equals(portfolioId);
            } else {
               return false;
            }
         } else {
            // The key holds portfolio, user and step, so the same user gets separate entries per
            // step and per portfolio.
            String key = "isUserSignerInPortfolio::" + workflPortfolio.getId() + "::userIdId::" + userId + "::workflowPortfolioStep::" + workflPfStep.getId();
            if (this.session.hasAttribute(key)) {
               return (Boolean) this.session.getAttribute(key);
            } else {
               Boolean isSigner = this.findStepSigner(workflPortfolio, workflPfStep, userId) != null;
               this.session.putAttribute(key, isSigner);
               return isSigner;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true only when the given step has the highest ID among all steps of its portfolio.
    * Despite its name, it never looks at signers. An empty step list makes steps.get(0) throw.
    */
   @Override
   public boolean isWorkflowStep(WorkflPfStep workflPfStep) throws SecSignerException, SQLException {
      Long workflPortfolioId = workflPfStep.getPortfolioId();
      List<WorkflPfStep> steps = BlFactory.getInstance(WorkflPfStepDao.class).findOrderedByPortfolioId(workflPortfolioId, this.connection);
      WorkflPfStep actualStep = steps.get(0);
      Iterator iterator = steps.iterator();

      while (iterator.hasNext()) {
         WorkflPfStep curr = (WorkflPfStep) iterator.next();
         if (curr.getId() > actualStep.getId()) {
            actualStep = curr;
         }
      }

      return workflPfStep.getId().longValue() == actualStep.getId().longValue();
   }

   /**
    * Picks the signer entry that matches the current session. External sessions match by e-mail,
    * ignoring case. Other sessions match by user ID, then user group, then directory group. An
    * inactive match is kept, but the loop goes on looking for an active one, and the first active
    * match wins. With no match, orDefault returns the first signer in list order; otherwise it
    * throws 404.
    */
   @Override
   public WflPfStepSigner getCurrentSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean orDefault) throws SecResultException, SecSignerException, SQLException {
      List<WflPfStepSigner> signers = BlFactory.getInstance(WorkflowPfStepSignerDao.class).findByStepAndPortfolio(step.getId(), portfolio.getId(), this.connection);
      if (signers.isEmpty()) {
         throw new SecResultException("Found no signer in database for workflow portfolio step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);
      } else {
         WflPfStepSigner signer = null;
         String emailAddress;
         // External sessions only ever match external-type signers that have an e-mail address.
         // User and group entries are skipped for them.
         if (ServerSession.isExternalSession(this.session)) {
            emailAddress = ((ExternalSession) this.session).getEmailAddress();
            Iterator iterator = signers.iterator();

            while (iterator.hasNext()) {
               WflPfStepSigner signer1 = (WflPfStepSigner) iterator.next();
               if (new SignerType(signer1.getWorkflSignerTypeId().intValue()).isExternal() && signer1.getEmailAddress() != null) {
                  if (!signer1.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                     Logger.logWarning("Found external signer in workflow step with ID '" + step.getId() + "' but it does not match the email address from external session '" + emailAddress + "'.");
                  } else {
                     signer = signer1;
                     if (signer1.isActive()) {
                        break;
                     }
                  }
               }
            }
         } else {
            Long userIdId = this.session.getUserIdValue();
            Set<Long> loadUserGroupsIds = null;
            Iterator iterator = signers.iterator();

            while (iterator.hasNext()) {
               WflPfStepSigner currentSigner = (WflPfStepSigner) iterator.next();
               if (currentSigner.getUserIdId() != null && currentSigner.getUserIdId().equals(userIdId)) {
                  signer = currentSigner;
                  if (currentSigner.isActive()) {
                     break;
                  }
               } else if (currentSigner.getUserGroupId() != null) {
                  // The user's group IDs are loaded once, on the first group-based signer, and
                  // reused for the rest of the loop.
                  if (loadUserGroupsIds == null) {
                     loadUserGroupsIds = BlFactory.getInstance(UserGroupDao.class).findIdsByUserId(userIdId, this.connection);
                  }

                  if (loadUserGroupsIds.contains(currentSigner.getUserGroupId())) {
                     signer = currentSigner;
                     if (currentSigner.isActive()) {
                        break;
                     }
                  }
               } else if (currentSigner.getGenericUserGroupId() != null) {
                  // The directory groups are queried again for each generic-group signer. An empty
                  // or null result simply skips that signer.
                  List<DirectoryUserGroup> dirGroups = (List) DirectoryServiceManager.create(this.session, this.session.getOrgId()).enableServicesOfType(DirectoryServiceType.LDAP, Integer.valueOf(14)).enableServiceType(DirectoryServiceType.AZUREAD).getGroupsForUserId(userIdId, this.connection, false);
                  if (!CollectionUtils.isEmpty(dirGroups)) {
                     Long genericUserGroupId = currentSigner.getGenericUserGroupId();
                     boolean any = dirGroups.stream().map(DirectoryUserGroup::getReferenceId).filter(Optional::isPresent).map(Optional::get).anyMatch(genericUserGroupId::equals);
                     if (any) {
                        signer = currentSigner;
                        if (currentSigner.isActive()) {
                           break;
                        }
                     }
                  }
               }
            }
         }

         if (signer == null) {
            if (orDefault) {
               // The fallback may be a signer that has nothing to do with the current user.
               return signers.get(0);
            } else {
               if (this.session instanceof ExternalSession) {
                  emailAddress = ((ExternalSession) this.session).getEmailAddress();
               } else {
                  // For the error message only. For internal users this is an extra lookup that
                  // runs just before the 404 is thrown.
                  emailAddress = this.services.getUserService().getUserIdLabel(this.session.getUserIdValue());
               }

               throw new SecResultException("Found no signer workflow step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "' for user '" + emailAddress + "'. The user is not a signer of the step in this portfolio.", 404);
            }
         } else {
            return signer;
         }
      }
   }

   /**
    * Returns the first signer whose default flag is exactly TRUE. A null flag counts as not
    * default, and the result is null when no signer is flagged.
    */
   @Override
   public WflPfStepSigner getFirstSigner(WorkflPfStep workflPfStep) throws SQLException, SecSignerException {
      List<WflPfStepSigner> signers = this.listSigners(workflPfStep, workflPfStep.getPortfolioId());
      return signers.stream().filter((s) -> {
         return Boolean.TRUE.equals(s.getFalseFlag());
      }).findFirst().orElse(null);
   }

   public WflPfStepSigner findStepSigner(WorkflPortfolio workflPortfolio, WorkflPfStep currentStep, Long userIdId) throws SQLException, SecSignerException {
      // When sigPosBySigner is exactly true, a step is required. Without one, the method returns
      // null at once.
      if (workflPortfolio != null && (!SoapUtils.isExactlyTrue(workflPortfolio.getSigPosBySigner()) || currentStep != null)) {
         List<WflPfStepSigner> portfolioSigners;
         if (SoapUtils.isNotTrue(workflPortfolio.getSigPosBySigner()) && currentStep == null) {
            portfolioSigners = BlFactory.getInstance(WorkflowPfStepSignerDao.class).findNonExternalByStep(workflPortfolio.getId(), this.connection);
         } else {
            // This branch is also reached when sigPosBySigner is null and currentStep is null,
            // because isNotTrue and isExactlyTrue disagree on null. In that case
            // currentStep.getId() throws.
            portfolioSigners = BlFactory.getInstance(WorkflowPfStepSignerDao.class).findByStepAndPortfolio(currentStep.getId(), workflPortfolio.getId(), this.connection);
         }

         if (portfolioSigners.isEmpty()) {
            return null;
         } else {
            // Nothing is ever added to this set, so every contains check on it is false.
            Set<Long> ignoreSigners = new HashSet<>();
            SecSignID secSignID = null;
            try {
               // Resolved up front because generic-group and external-username matching need the
               // SecSignID. A lookup failure aborts the whole search, even for plain user signers.
               secSignID = this.services.getSecSignIDService().findByUserId(userIdId);
            } catch (SecResultException e) {
               throw new SecSignerException("Could not resolve dependency for class SecSignIDService: ", e);
            }

            Iterator iterator = portfolioSigners.iterator();

            while (true) {
               while (iterator.hasNext()) {
                  WflPfStepSigner currentSigner = (WflPfStepSigner) iterator.next();
                  SignerType signerType = new SignerType(currentSigner.getWorkflSignerTypeId().intValue());
                  if (!signerType.isPlaceholder()) {
                     Long mapKey = currentSigner.getWorkflPfStepId();
                     if (!signerType.isUser() && !signerType.isRemoteUser()) {
                        if (signerType.isExternal()) {
                           if (this.session instanceof ExternalSession) {
                              String emailAddress = ((ExternalSession) this.session).getEmailAddress();
                              // Throws if an external signer has a null e-mail address, unlike the
                              // null check in the other findStepSigner.
                              if (currentSigner.getEmailAddress().equalsIgnoreCase(emailAddress) && !ignoreSigners.contains(mapKey)) {
                                 return currentSigner;
                              }
                           }
                        } else if (signerType.isGroup() || signerType.isRemoteGroup()) {
                           if (currentSigner.getUserGroupId() != null) {
                              // Compares every member of the group against the user ID. A null
                              // member array means no match.
                              Long[] userIds = BlFactory.getInstance(UserGroupDao.class).findUserIdValues(currentSigner.getUserGroupId(), this.connection);
                              if (userIds != null) {
                                 for (Long userIdOfGroup : userIds) {
                                    if (userIdOfGroup.equals(userIdId) && !ignoreSigners.contains(mapKey)) {
                                       return currentSigner;
                                    }
                                 }
                              }
                           } else if (currentSigner.getGenericUserGroupId() != null) {
                              try {
                                 Set<Long> dirGroups = this.services.getGenericUserGroupService().getUserGroupIds(secSignID);
                                 if (CollectionUtils.isNotEmpty(dirGroups) && dirGroups.contains(currentSigner.getGenericUserGroupId())) {
                                    return currentSigner;
                                 }
                              } catch (SecResultException ex) {
                                 throw new SecSignerException("Could not resolve dependency for class GenericUserGroupService: ", ex);
                              }
                           }
                        }
                     } else {
                        Long userIdOfSigner = currentSigner.getUserIdId();
                        if (userIdOfSigner != null && userIdOfSigner.equals(userIdId)) {
                           if (!ignoreSigners.contains(mapKey)) {
                              return currentSigner;
                           }
                        } else if (!StringUtil.isNullOrEmpty(currentSigner.getExtUserName()) && secSignID != null && secSignID.getUserName().equalsIgnoreCase(currentSigner.getExtUserName()) && !ignoreSigners.contains(mapKey)) {
                           return currentSigner;
                        }
                     }
                  }
               }

               // Reached only after all signers have been checked without a match. The outer loop
               // never repeats.
               return null;
            }
         }
      } else {
         return null;
      }
   }

   @Override
   public WorkflPfStep getPortfolioStep(WorkflPortfolio workflPortfolio, Long userIdId, boolean throwExceptionIfPortfolioDoesNotExist) throws SQLException, SecResultException, SecSignerException {
      if (WorkflPfStatusDao.isClosed(workflPortfolio.getWorkflPfStatusId().intValue())) {
         if (throwExceptionIfPortfolioDoesNotExist) {
            throw new SecResultException("The portfolio with ID '" + workflPortfolio.getId() + "' is already finished or canceled.", 403);
         } else {
            Logger.logTrace("The portfolio with ID '" + workflPortfolio.getId() + "' is already finished or canceled. No current processed workflow step.");
            return null;
         }
      } else if (SoapUtils.isExactlyTrue(workflPortfolio.getSignerAreOrdered()) && workflPortfolio.getWorkflPfStepId() == null) {
         return null;
      } else if (SoapUtils.isExactlyTrue(workflPortfolio.getSigPosBySigner())) {
         Logger.logTrace("Get current processed workflow step from portfolio as workflow portfolio '" + workflPortfolio.getId() + "' is ordered.");
         WorkflPfStep currentStep = this.getStepForSigner(workflPortfolio.getWorkflPfStepId());
         if (this.canSign(workflPortfolio, userIdId, currentStep)) {
            return currentStep;
         } else if (throwExceptionIfPortfolioDoesNotExist) {
            // currentStep is printed through its toString, not its ID.
            throw new SecResultException("The user is not a signer for portfolio with ID '" + workflPortfolio.getId() + " of the workflow with ID '" + workflPortfolio.getWorkflowId() + "'  and step with ID '" + currentStep + "'.", 403);
         } else {
            Logger.logTrace("The user is not a signer for the portfolio with ID '" + workflPortfolio.getId() + " of workflow with ID '" + workflPortfolio.getWorkflowId() + "' and step with ID '" + currentStep + "'.");
            return null;
         }
      } else {
         Logger.logTrace("Get current processed workflow step from list of workflow portfolio steps where the useridid '" + userIdId + "' is signer as workflow portfolio '" + workflPortfolio.getId() + "' is not ordered.");
         // Unordered case: the step is taken from whichever signer entry first matches the user.
         WflPfStepSigner signer = this.findStepSigner(workflPortfolio, null, userIdId);
         if (signer == null) {
            if (throwExceptionIfPortfolioDoesNotExist) {
               // Reports 500 here, while the ordered branch reports 403 for the same condition.
               throw new SecResultException("The user is not a signer for the portfolio with ID '" + workflPortfolio.getId() + "' of the workflow with ID '" + workflPortfolio.getWorkflowId() + "'.", 500);
            } else {
               Logger.logTrace("The user is not a signer for the portfolio with ID '" + workflPortfolio.getId() + "' of workflow with ID '" + workflPortfolio.getWorkflowId() + "'.");
               return null;
            }
         } else {
            return this.getStepForSigner(signer.getWorkflPfStepId());
         }
      }
   }

   @Override
   public Map<String, Object> toBasicStepMap(WorkflPfStep step, WorkflPortfolio wf) throws SecResultException, SQLException, SecSignerException {
      return this.toStepMap(step, wf, true, true, true, true, true);
   }

   @Override
   public Map<String, Object> toStepMap(WorkflPfStep step, WorkflPortfolio wf, boolean withSigners, boolean withForm, boolean withAuth, boolean withSigpos, boolean withMsgs) throws SecResultException, SQLException, SecSignerException {
      Long portfolioId = wf.getId();
      Map<String, Object> stepMap = RestRequest.toMap(step);
      List<Long> actionIds = this.getSignatureTypes(step.getWorkflowActionId());
      stepMap.put("action", actionIds.get(0));
      stepMap.put("wflactiontypeid", actionIds.get(0));
      if (actionIds.size() > 1) {
         stepMap.put("actionalternatives", actionIds.stream().map(Object::toString).collect(Collectors.joining(", ")));
      }

      // processedbyusername starts as the name resolved from workflowIndex2. A negative value
      // marks an external signer, and the external signer's name replaces it when one is found.
      Long processedBy = step.getWorkflowIndex2();
      if (processedBy != null) {
         stepMap.put("processedbyusername", this.services.getUserService().getUserIdLabel(processedBy));
         if (processedBy < 0L) {
            WflPfStepSigner externalSigner = BlFactory.getInstance(WorkflowPfStepSignerDao.class).findExternalSigner(step.getId(), portfolioId, this.connection);
            if (externalSigner != null) {
               stepMap.put("processedbyusername", externalSigner.getSignerName());
            }
         }
      } else {
         stepMap.put("processedbyusername", null);
      }

      if (withAuth) {
         List<Long> accessTypes = BlFactory.getInstance(WflActionOptionDao.class).getAccessTypeIds(step.getWorkflowActionId(), this.connection);
         // A single access type of 1 means no auth block. Otherwise the first type is the main
         // method and all types are listed as alternatives, so an empty list throws on get(0).
         if (accessTypes.size() == 1 && accessTypes.get(0).intValue() == 1) {
            stepMap.put("auth", null);
         } else {
            Map<String, Object> auth = new HashMap();
            auth.put("deprecated", Boolean.TRUE);
            auth.put("accesstype", accessTypes.get(0));
            auth.put("access", Boolean.TRUE);
            auth.put("method", WorkflAccessTypeDao.typeToCode(accessTypes.get(0).intValue()));
            if (accessTypes.size() > 1) {
               auth.put("methodaccessalternatives", (List) accessTypes.stream().map((ac) -> {
                  return WorkflAccessTypeDao.typeToCode(ac.intValue());
               }).collect(Collectors.toList()));
            }

            stepMap.put("auth", auth);
         }

         List<Long> sigTypes = BlFactory.getInstance(WflActionOptionDao.class).getSigApprovalTypeIds(step.getWorkflowActionId(), this.connection);
         // Same rule as auth: a single type of 1 suppresses sigapproval.
         if (sigTypes.size() == 1 && sigTypes.get(0).intValue() == 1) {
            stepMap.put("sigapproval", null);
         } else {
            Map<String, Object> sigapproval = new HashMap();
            sigapproval.put("deprecated", Boolean.TRUE);
            sigapproval.put("accesstype", sigTypes.get(0));
            sigapproval.put("method", WorkflAccessTypeDao.typeToCode(sigTypes.get(0).intValue()));
            sigapproval.put("methodconfirm", WorkflAccessTypeDao.typeToCode(sigTypes.get(0).intValue()));
            sigapproval.put("confirm", Boolean.TRUE);
            if (sigTypes.size() > 1) {
               sigapproval.put("methodconfirmalternatives", (List) sigTypes.stream().map((st) -> {
                  return WorkflAccessTypeDao.typeToCode(st.intValue());
               }).collect(Collectors.toList()));
            }

            stepMap.put("sigapproval", sigapproval);
         }

         // With only sigapproval present, it also serves as auth, as the same map object. With
         // both present, the auth map is marked as needing confirmation.
         if (stepMap.get("auth") == null && stepMap.get("sigapproval") != null) {
            stepMap.put("auth", stepMap.get("sigapproval"));
         } else if (stepMap.get("auth") != null && stepMap.get("sigapproval") != null) {
            Map<String, Object> auth = MapHelper.wrapFirstEntry(stepMap, new String[]{"auth"});
            auth.put("confirm", Boolean.TRUE);
         }
      }

      List sigposlist;
      if (withSigpos) {
         sigposlist = new ArrayList();
         Map<Long, List<WflPfDocSigAnnot>> signatureAnnotationMap = this.getSignatureAnnotations(wf, step);
         if (signatureAnnotationMap != null) {
            Iterator entryIterator = signatureAnnotationMap.entrySet().iterator();

            while (entryIterator.hasNext()) {
               Map.Entry<Long, List<WflPfDocSigAnnot>> entry = (Map.Entry) entryIterator.next();
               List<WflPfDocSigAnnot> addSigPosList = (List) entry.getValue();
               Iterator annotIterator = addSigPosList.iterator();

               while (annotIterator.hasNext()) {
                  WflPfDocSigAnnot sigPos = (WflPfDocSigAnnot) annotIterator.next();
                  sigposlist.add(WorkflowPfDocSigAnnotDao.toDisplayMap(sigPos));
               }
            }
         }

         // An empty position list is sent as null, not as an empty list.
         if (CollectionUtils.isEmpty(sigposlist)) {
            stepMap.put("sigpos", null);
         } else {
            stepMap.put("sigpos", sigposlist);
         }
      }

      if (withSigners) {
         stepMap.put("signers", this.toSignerMaps(step, wf));
      }

      if (withForm) {
         FormWorkflPfStepDao formWorkflPfStepService = BlFactory.getInstance(FormWorkflPfStepDao.class);
         stepMap.put("form", formWorkflPfStepService.getSignerFormAssociations(portfolioId, step.getId(), this.connection));
         // Reuses the sigposlist variable for a new list, so the sigpos entry already stored in
         // the map is left untouched.
         sigposlist = new ArrayList();
         WorkflPfDocCheck criteria = new WorkflPfDocCheck();
         // The portfolio ID goes into the portfolio field and the step ID into the step field.
         criteria.setWorkflPortfolioId(portfolioId);
         criteria.setWorkflPfStepId(step.getId());
         List<WorkflPfDocCheck> checks = BlFactory.getInstance(WorkflPfDocCheckDao.class).findByExample(criteria, this.connection);
         Iterator checkIterator = checks.iterator();

         while (checkIterator.hasNext()) {
            WorkflPfDocCheck cd = (WorkflPfDocCheck) checkIterator.next();
            sigposlist.add(Collections.singletonMap("documentid", cd.getWorkflDocumentId()));
         }

         stepMap.put("checkdocuments", sigposlist);
      }

      if (withMsgs) {
         // The key is only set when messages exist. Otherwise "workflpfmessages" is absent, not
         // null.
         List<WorkflPfMessage> messages = BlFactory.getInstance(WorkflPfMessageDao.class).findMessagesChangedSince(portfolioId, step.getId(), this.connection);
         if (!messages.isEmpty()) {
            List<Map<String, Object>> msglist = new ArrayList();
            Iterator messageIterator = messages.iterator();

            while (messageIterator.hasNext()) {
               WorkflPfMessage m = (WorkflPfMessage) messageIterator.next();
               msglist.add(WorkflowPortfolioBase.messageToMap(m, this.services, this.connection));
            }

            stepMap.put("workflpfmessages", msglist);
         }
      }

      if (wf.getBulkSignProcessId() != null) {
         // Only bulk-sign portfolios get the list of document IDs to sign.
         stepMap.put("documenttosign", this.getRelatedStepIds(step.getId()));
      }

      return stepMap;
   }

   @Override
   public List<Map<String, Object>> toSignerMaps(WorkflPfStep step, WorkflPortfolio wf) throws SecResultException, SQLException, SecSignerException {
      List<WflPfStepSigner> signers = this.listSigners(step, wf.getId());
      if (signers.isEmpty()) {
         return null;
      } else {
         List<Map<String, Object>> signerMaps = new ArrayList(signers.size());
         Iterator iterator = signers.iterator();

         while (true) {
            while (iterator.hasNext()) {
               WflPfStepSigner signer = (WflPfStepSigner) iterator.next();
               String extSignerSecret = null;
               if (SignerType.isExternalSigner(signer)) {
                  // Called for each external signer while building the map, so the external-signer
                  // secret is read, and possibly changed, on every build.
                  extSignerSecret = ExternalSession.upgradeSecret(signer, this.services, this.connection);
               }

               Map<String, Object> signerMap = WorkflowPortfolioBase.signerToMap(signer);
               signerMap.put("extsignersecretwithprefix", extSignerSecret);
               String name;
               // The name comes from the user account, then the group, then the display name.
               // Profile data is attached only for signers that are neither users nor groups and
               // that have a serial number found by e-mail.
               if (signer.getUserIdId() != null) {
                  SecSignID user;
                  try {
                     user = this.services.getSecSignIDService().findByUserId(signer.getUserIdId());
                  } catch (SecResultException ex) {
                     throw new SecSignerException("Could not resolve dependency for class SecSignIDService: ", ex);
                  }

                  if (user == null) {
                     throw new SecResultException("Could not find workflow step signer for useridid '" + signer.getUserIdId() + "' for workflow template '" + step.getWorkflowId() + "'", 500);
                  }

                  name = user.getUserName();
                  IdProfile profile = this.services.getUserService().getIdProfileByUserName(user.getUserName(), wf.getOrgId(), true);
                  signerMap.put("title", profile.getTitle());
                  signerMap.put("firstname", profile.getFirstName());
                  signerMap.put("lastname", profile.getLastName());
               } else if (signer.getUserGroupId() != null) {
                  UserGroup userGroup = this.services.getUserGroupService().getUserGroup(signer.getUserGroupId());
                  if (userGroup == null) {
                     throw new SecResultException("Could not find workflow step signer group for group id '" + signer.getUserGroupId() + "' for workflow template '" + step.getWorkflowId() + "'", 500);
                  }

                  name = userGroup.getName();
               } else {
                  name = signer.getDisplayName();
                  SerialNumberTo serialNumber = this.services.getSerialNumberService().getExternalUserId(signer.getEmailAddress(), wf.getOrgId());
                  if (serialNumber != null && serialNumber.getSerialNumber() != null) {
                     ProfileData profileData = this.services.getUserService().getProfileData(serialNumber.getSerialNumber());
                     if (profileData != null) {
                        Map<String, Object> profileMap = TransferObject.toMap(profileData, true);
                        signerMap.put("idprofile", profileMap);
                     }
                  }
               }

               signerMap.put("name", name);
               signerMaps.add(signerMap);
            }

            return signerMaps;
         }
      }
   }

   public List<WflPfStepSigner> listSigners(WorkflPfStep step, Long portfolioId) throws SQLException, SecSignerException {
      return BlFactory.getInstance(WorkflowPfStepSignerDao.class).findByStepAndPortfolio(step.getId(), portfolioId, this.connection);
   }

   @Override
   public Map<Long, List<WflPfDocSigAnnot>> getSignatureAnnotations(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException {
      Objects.requireNonNull(portfolio, "Cannot get signature annotations for portfolio and portfolio step. Workflow portfolio is null.");
      Objects.requireNonNull(step, "Cannot get signature annotations for portfolio and portfolio step. Workflow portfolio step is null.");
      // LinkedHashMap keeps the steps in the order the DAO returned their first annotations.
      Map<Long, List<WflPfDocSigAnnot>> docAnnotationMap = new LinkedHashMap();
      List<WflPfDocSigAnnot> signatureAnnotations = BlFactory.getInstance(WorkflowPfDocSigAnnotDao.class).findAllByPortfolio(portfolio.getId(), step.getId(), this.connection);
      this.groupAnnotationsByStep(signatureAnnotations, docAnnotationMap);
      Logger.logTrace("Found " + docAnnotationMap.size() + " signature annotation positions for portfolio with ID '" + portfolio.getId() + "' and workflow portfolio step with ID '" + step.getId() + "'.");
      return docAnnotationMap;
   }

   /**
    * Adds annotations that have a signature annotation to the caller's map, grouped by step ID and
    * appended to existing lists. Empty input or a null map leaves everything unchanged.
    */
   public void groupAnnotationsByStep(List<WflPfDocSigAnnot> signatureAnnotations, Map<Long, List<WflPfDocSigAnnot>> docAnnotationMap) {
      if (!CollectionUtils.isEmpty(signatureAnnotations) && docAnnotationMap != null) {
         Iterator iterator = signatureAnnotations.iterator();

         while (iterator.hasNext()) {
            WflPfDocSigAnnot sigAnnot = (WflPfDocSigAnnot) iterator.next();
            if (sigAnnot.getSigAnnotation() != null) {
               docAnnotationMap.computeIfAbsent(sigAnnot.getWorkflPfStepId(), (stepId) -> {
                  return new ArrayList();
               }).add(sigAnnot);
            }
         }

      }
   }

   @Override
   public WorkflPfDocAccess getDocumentAccess(Long workflDocumentId, WorkflPfStep step) throws SecResultException, SQLException {
      if (workflDocumentId == null) {
         throw new SecResultException("Cannot get workflow document access entry. The workflow document id is null.", 400);
      } else if (step == null) {
         throw new SecResultException("Cannot get workflow document access entry for workflow step. Workflow step id is null.", 400);
      } else {
         WorkflPfDocAccess docAccessSearchExample = new WorkflPfDocAccess();
         docAccessSearchExample.setWorkflDocumentId(workflDocumentId);
         docAccessSearchExample.setWorkflPfStepId(step.getId());
         List<WorkflPfDocAccess> docAccessEntries = BlFactory.getInstance(WorkflPfDocAccessDao.class).findByExample(docAccessSearchExample, this.connection);
         if (docAccessEntries.isEmpty()) {
            return null;
         } else if (docAccessEntries.size() != 1) {
            throw new SecResultException("Found " + docAccessEntries.size() + " workflow doc access entries for ID. Must be exactly 1! (workflowStepId=" + step.getId() + ", workflDocumentId=" + workflDocumentId + ")", 500);
         } else {
            return docAccessEntries.get(0);
         }
      }
   }

   @Override
   public List<WflPfStepSigner> getStepSignersByIds(Long workflPfStepId, Long portfolioId) throws SecSignerException, SQLException {
      Objects.requireNonNull(portfolioId, "Cannot get workflow portfolio step signer. Workflow portfolio id is null.");
      Objects.requireNonNull(workflPfStepId, "Cannot get workflow portfolio step signer. Workflow portfolio step id is null.");
      if (this.signerCache == null) {
         this.signerCache = new HashMap();
      }

      Pair<Long, Long> key = Pair.of(workflPfStepId, portfolioId);
      List<WflPfStepSigner> signers = (List) this.signerCache.get(key);
      if (signers == null) {
         signers = BlFactory.getInstance(WorkflowPfStepSignerDao.class).findByStepAndPortfolio(workflPfStepId, portfolioId, this.connection);
         this.signerCache.put(key, signers);
      }

      return signers;
   }

   @Override
   public List<? extends DocumentTemplate> filterDocuments(WorkflPortfolio portfolio, List<? extends DocumentTemplate> docs, WorkflPfStep previousStep, WorkflPfStep nextStep) throws SQLException, SecSignerException {
      List<? extends DocumentTemplate> prevDocs = PortfolioDownloads.filterDocuments(docs, portfolio, previousStep.getId(), false, true, this.services, this.connection);
      List<? extends DocumentTemplate> nextDocs = PortfolioDownloads.filterDocuments(docs, portfolio, nextStep.getId(), false, true, this.services, this.connection);
      return (List) nextDocs.stream().filter((nexDoc) -> {
         return prevDocs.stream().anyMatch((prevDoc) -> {
            return prevDoc.getDocumentId().equals(nexDoc.getDocumentId());
         });
      }).collect(Collectors.toList());
   }

   @Override
   public List<Long> getRelatedStepIds(@NotNull Long workflPfStepId) throws SQLException, SecResultException {
      Objects.requireNonNull(workflPfStepId, "Cannot get document IDS for for signer. workflPfStepId is null.");
      WflPfBSSgnDocSgn wflPfBSSgnDocSgn = new WflPfBSSgnDocSgn();
      wflPfBSSgnDocSgn.setWflPfStepSignerId(workflPfStepId);
      return (List) this.querySigningDocs(wflPfBSSgnDocSgn).stream().map(WflPfBSSgnDocSgn::getWorkflDocumentId).collect(Collectors.toList());
   }

   final List<WflPfBSSgnDocSgn> querySigningDocs(WflPfBSSgnDocSgn matching) throws SQLException {
      WorkflowPfSignDocSignerDao dao = BlFactory.getInstance(WorkflowPfSignDocSignerDao.class);
      return dao.findByExample(matching, this.connection);
   }

   /**
    * With a session, results are cached per session in a named cache. Without one, the database is
    * queried each time. An SQLException inside the cache loader comes out wrapped in a
    * RuntimeException, not as a checked exception.
    */
   @Override
   @NotNull
   public List<Long> getSignatureTypes(@NotNull Long actionId) throws SQLException {
      if (this.session == null) {
         return BlFactory.getInstance(WflActionOptionDao.class).getActionTypeIds(actionId, this.connection);
      } else {
         // This cache shares its owner class and session identifier with resolveStepId's cache but
         // uses different value types, so the two must be kept apart by their types.
         return (List) CacheManager.getInstance().getOrCreateNamedCache(WorkflowStepService.class, this.session.getIdentifier(), Long.class, IdList.class).getOrCompute(actionId, () -> {
            try {
               return IdList.of(BlFactory.getInstance(WflActionOptionDao.class).getActionTypeIds(actionId, this.connection));
            } catch (SQLException e) {
               throw new RuntimeException("Could not load the workflow action type ids: " + e.getMessage(), e);
            }
         });
      }
   }

   @Override
   @NotNull
   public Long getActionId(@NotNull Long actionId) throws SQLException {
      if (this.session == null) {
         return BlFactory.getInstance(WflActionOptionDao.class).getActionTypeId(actionId, this.connection);
      } else {
         return CacheManager.getInstance().getOrCreateNamedCache(WorkflowStepService.class, this.session.getIdentifier(), Long.class, Long.class).getOrCompute(actionId, () -> {
            try {
               return BlFactory.getInstance(WflActionOptionDao.class).getActionTypeId(actionId, this.connection);
            } catch (SQLException e) {
               throw new RuntimeException("Could not get the workflow action type id: " + e.getMessage(), e);
            }
         });
      }
   }

   /**
    * The signer of the step that is the user's; a lookup failure of the signer data is reported as
    * the ServiceException the interface declares.
    */
   @Override
   public WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, Long signerId) throws SQLException, ServiceException {
      try {
         return this.findStepSigner(portfolio, step, signerId);
      } catch (ServiceException | SQLException e) {
         throw e;
      } catch (SecSignerException e) {
         throw new ServiceException(e.getMessage(), e);
      }
   }

   @Override
   public List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long stepId) throws ServiceException, SQLException {
      try {
         return this.listSigners(step, stepId);
      } catch (ServiceException | SQLException e) {
         throw e;
      } catch (SecSignerException e) {
         throw new ServiceException(e.getMessage(), e);
      }
   }
}
