/*
 * Serves the licensing REST endpoints by passing each request to the product key service and
 * wrapping the result in a TsmResponse. Key activation, trial activation, key return, offline
 * activation or deactivation uploads and the embedded activation request all follow the same path:
 * make the change through the service, then, once the cluster reports Initialized, re-pend the
 * current topology and attach its version when that changed anything. After activating a key or a
 * trial, the key is read back through getProductKey inside a Failsafe retry loop that retries only
 * on the not-found error code. Offline request blobs are returned as XML file attachments, and
 * uploaded files are decoded by readMultipartFile, which turns decoding and I/O failures into
 * BAD_FILE_UPLOAD errors.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.ViewModelObjectFactory;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;
import com.elverel.tabadmin.webapp.topology.SetPendingTopologyResult;
import com.elverel.tabadmin.webapp.topology.TopologyDiffHelper;
import com.elverel.tabadmin.webapp.topology.TopologyObjectsFactory;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;
import com.elverel.tabadmin.webapp.viewmodels.LinksType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineActivationResponseType;
import com.elverel.tabadmin.webapp.viewmodels.OfflineLicensingPropertiesType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeyInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ProductKeysType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(
        value = "/api/0.5/licensing",
        produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
public class LicensingController {

    private static Logger s_logger = LoggerFactory.getLogger(LicensingController.class);

    // Same path as the class-level request mapping above.
    public static final String BASE_HREF = "/api/0.5/licensing";

    private final ProductKeyService m_productKeyService;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final TopologyService m_topologyService;
    // Used only by updatePendingTopologyWithImplicitChanges to tell whether re-pending the
    // topology produced any node differences.
    private final TopologyDiffHelper m_topologyDiffHelper;

    // Thrown by getProductKey when no matching key is found; getProductKeyWithRetry retries on this error code
    private final RestException m_keyNotFoundException =
            new RestException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "licensing.error", "licensing.error.key_not_found");

    // Thrown by getProductKey when no key matches but the service reports the serial as a
    // zero-capacity key; its error code differs from RESOURCE_NOT_FOUND, so getProductKeyWithRetry
    // fails on it at once instead of waiting.
    private final RestException m_zeroCapacityKeyException =
            new RestException(RestApiErrorResponseCode.LICENSE_INVALID_KEY_ERROR, "licensing.error", "licensing.error.zero_capacity_key");

    @Autowired
    public LicensingController(ProductKeyService productKeyService,
                                ClusterPropertiesService clusterPropertiesService,
                                TopologyService topologyService,
                                TopologyDiffHelper topologyDiffHelper) {
        m_productKeyService = productKeyService;
        m_clusterPropertiesService = clusterPropertiesService;
        m_topologyService = topologyService;
        m_topologyDiffHelper = topologyDiffHelper;
    }

    // Returns a link index of six licensing resources, each tagged with a relation; the {serial}
    // link is sent as an unexpanded URI template for clients to fill in.
    @RequestMapping(method = RequestMethod.GET)
    public TsmResponse getLicensingAPI() {
        TsmResponse rval = new TsmResponse();
        rval.setLinks(new LinksType());
        final String apiBase = "/api/0.5";
        rval.getLinks().getItems().add(ViewModelObjectFactory.createLink(apiBase + "/licensing/productKeys", "collection"));
        rval.getLinks().getItems().add(ViewModelObjectFactory.createLink(apiBase + "/licensing/productKeys/{serial}", "item"));
        rval.getLinks().getItems().add(ViewModelObjectFactory.createLink(apiBase + "/licensing/productKeys/maintenanceExpiring", "collection"));
        rval.getLinks().getItems().add(ViewModelObjectFactory.createLink(apiBase + "/licensing/resync", "related"));
        rval.getLinks().getItems().add(ViewModelObjectFactory.createLink(apiBase + "/licensing/activateTrial", "related"));
        rval.getLinks().getItems().add(ViewModelObjectFactory.createLink(apiBase + "/licensing/registration", "related"));
        return rval;
    }

    // Lists every key the service returns, passing entries through as they are, together with the
    // trial flag.
    @RequestMapping(value = "productKeys", method = RequestMethod.GET)
    public TsmResponse getProductKeys() {
        TsmResponse rval = new TsmResponse();
        rval.setProductKeys(new ProductKeysType());
        rval.getProductKeys().getItems().addAll(m_productKeyService.getProductKeys());
        rval.getProductKeys().setTrial(m_productKeyService.isTrial());

        return rval;
    }

    @RequestMapping(value = "productKeys/maintenanceExpiring", method = RequestMethod.GET)
    public TsmResponse getMaintenanceExpiringProductKeys() {
        TsmResponse rval = new TsmResponse();
        rval.setMaintenanceExpiringProductKeys(new ProductKeysType());
        // Null entries from the service are skipped, so the list holds only real keys and may be
        // empty.
        for (ProductKeyInfoType key : m_productKeyService.getMaintenanceExpiringProductKeys()) {
            if (key != null) {
                rval.getMaintenanceExpiringProductKeys().getItems().add(key);
            }
        }
        return rval;
    }

    // Collects every key whose serial equals the path value ignoring case, either as getSerial
    // returns it or as getSerialWithoutHypen returns it. For example, "abcd1234" matches a key
    // whose getSerialWithoutHypen value is "ABCD1234". When nothing matches, one of three
    // RestExceptions is thrown, in the order checked below.
    @RequestMapping(value = "productKeys/{serial}", method = RequestMethod.GET)
    public TsmResponse getProductKey(@PathVariable String serial) {
        TsmResponse rval = new TsmResponse();
        rval.setProductKeys(new ProductKeysType());

        for (ProductKeyInfoType key : m_productKeyService.getProductKeys()) {
            if (key != null) {
                if (key.getSerial().equalsIgnoreCase(serial)
                    || key.getSerialWithoutHypen().equalsIgnoreCase(serial)) {
                    rval.getProductKeys().getItems().add(key);
                }
            }
        }

        // This lookup uses containsKey, so it is case-sensitive, unlike the loop above; the serial
        // and its mapped value become the message arguments. The error code is RESOURCE_NOT_FOUND,
        // so getProductKeyWithRetry retries this case too.
        if (rval.getProductKeys().getItems().isEmpty() && m_productKeyService.getProductKeySerials().containsKey(serial)) {
            throw new RestException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "licensing.error",
                                    "licensing.error.same_entitlement",
                                    new Object[]{serial, m_productKeyService.getProductKeySerials().get(serial)});
        }

        if (rval.getProductKeys().getItems().isEmpty()) {
            // Determine whether we can give the user a more helpful error message
            if (m_productKeyService.isZeroCapacityKey(serial)) {
                s_logger.info("The specified product key has 0 capacity.");
                throw m_zeroCapacityKeyException;
            }
            throw m_keyNotFoundException;
        }

        return rval;
    }

    // Makes up to four attempts, one plus three retries, 15 seconds apart, so a key that never
    // appears costs about 45 seconds of waiting before the last failure propagates. Only a
    // RestException whose error code equals that of m_keyNotFoundException is retried; the
    // zero-capacity error is not.
    protected TsmResponse getProductKeyWithRetry(String serial) {

        final int maxAttempts = 4;
        RetryPolicy retryPolicy = new RetryPolicy()
                .retryOn((RestException failure) -> failure.getErrorResponseCode().equals(m_keyNotFoundException.getErrorResponseCode()))
                .withMaxRetries(maxAttempts - 1)
                .withDelay(15, TimeUnit.SECONDS);

        // Lambdas cannot assign local variables, so the response and the attempt number live in
        // atomic holders; the counter yields log lines such as "Attempt 2 of 4".
        final AtomicReference<TsmResponse> responseHolder = new AtomicReference<>();
        final AtomicInteger attemptCounterHolder = new AtomicInteger(0);

        Failsafe.with(retryPolicy)
                .onFailedAttempt((Throwable throwable) -> s_logger.error("Failed to get key.", throwable))
                .onSuccess((Object o) -> s_logger.info("Successfully got key."))
                .run(() -> {
                    s_logger.info("Attempting to get key. Attempt {} of {}", attemptCounterHolder.incrementAndGet(), maxAttempts);
                    responseHolder.set(getProductKey(serial));
                });

        // Holds the response of the attempt that succeeded, since run returns normally only after
        // a successful attempt.
        return responseHolder.get();
    }

    // Activates the key, reads it back with retries and answers 201 Created with the key and, on
    // an initialized cluster, the topology version, which is null when re-pending changed nothing.
    @RequestMapping(value = "productKeys/{serial}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    public TsmResponse activateProductKey(@PathVariable String serial) {
        m_productKeyService.activate(serial);

        // read the activated key back, retrying while it is not found yet
        final TsmResponse response = getProductKeyWithRetry(serial);

        // Before initialization finishes, the key change is reported without touching the
        // topology.
        if (InitializationStateType.Initialized == m_clusterPropertiesService.getInitializationState()) {
            response.setTopologyVersion(updatePendingTopologyWithImplicitChanges());
        }

        return response;
    }

    // Returns the license to the service; the response carries no key data, only the topology
    // version when the cluster is initialized and the topology changed.
    @RequestMapping(value = "productKeys/{serial}", method = RequestMethod.DELETE)
    public TsmResponse returnProductKey(@PathVariable String serial) {
        m_productKeyService.returnLicense(serial);

        final TsmResponse response = new TsmResponse();
        if (InitializationStateType.Initialized == m_clusterPropertiesService.getInitializationState()) {
            response.setTopologyVersion(updatePendingTopologyWithImplicitChanges());
        }

        return response;
    }

    // Asks the service to resync licenses and answers 204 with an empty response.
    @RequestMapping(value = "resync", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public TsmResponse resyncProductKeys() {
        m_productKeyService.resyncLicenses();
        return new TsmResponse();
    }

    // Reads the trial back with the literal serial "trial", so getProductKey must find a key whose
    // serial matches that word ignoring case before the retry loop gives up. No status is
    // declared, so success is 200.
    @RequestMapping(value = "activateTrial", method = RequestMethod.POST)
    public TsmResponse activateTrialKey() throws Exception {
        m_productKeyService.activateTrial();

        final TsmResponse response = getProductKeyWithRetry("trial");

        if (InitializationStateType.Initialized == m_clusterPropertiesService.getInitializationState()) {
            response.setTopologyVersion(updatePendingTopologyWithImplicitChanges());
        }

        return response;
    }

    // The trial flag travels as the string "true" or "false" in the version field.
    @RequestMapping(value = "trial", method = RequestMethod.GET)
    public TsmResponse getIsTrial() {
        boolean isTrial = m_productKeyService.isTrial();
        TsmResponse response = new TsmResponse();
        response.setVersion("" + isTrial);

        return response;
    }

    @RequestMapping(value = "restartRequired", method = RequestMethod.GET)
    public TsmResponse getRestartRequired() {
        final TsmResponse response = new TsmResponse();

        // Reports whether the most recent licensing change needs a restart to take effect.
        response.setRestartRequired(m_productKeyService.lastChangeRequiresRestart());

        return response;
    }

    @RequestMapping(value = "registration", method = RequestMethod.GET)
    public TsmResponse getRegistration() {
        final TsmResponse rval = new TsmResponse();
        rval.setRegistration(m_productKeyService.getRegistration());

        return rval;
    }

    // Stores the registration from the request body and answers 204.
    @RequestMapping(value = "registration", method = RequestMethod.POST,
            consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public TsmResponse register(@RequestBody TsmRequest requestBody) {
        s_logger.debug("Before call to ProductKeyService::setRegistration");
        // While the licensing state is NeedsActivation, registration fails with
        // REGISTRATION_REQUEST_ERROR and the service is never asked to store it.
        if (m_productKeyService.getLicensingState() == LicensingStateType.NeedsActivation) {
            // Registration is rejected while the server is not activated
            throw new RestException(RestApiErrorResponseCode.REGISTRATION_REQUEST_ERROR, "licensing.error.registration_request.summary",
                    "licensing.error.registration_request.not_activated.detail");
        }

        m_productKeyService.setRegistration(requestBody.getRegistration());
        s_logger.debug("After call to ProductKeyService::setRegistration");

        return new TsmResponse();
    }

    @RequestMapping(value = "offline/properties", method = RequestMethod.GET)
    public TsmResponse getOfflineLicensingProperties() throws Exception {
        // Offline licensing settings come from the cluster properties service rather than the
        // product key service.
        final OfflineLicensingPropertiesType propsType =
                m_clusterPropertiesService.getOfflineLicensingProperties();
        final TsmResponse response = new TsmResponse();
        response.setOfflineLicensingProperties(propsType);

        return response;
    }

    // Sends the offline activation request blob as a downloadable XML attachment with a fixed file
    // name.
    @RequestMapping(value = "offline/activationRequest/{serial}", method = RequestMethod.GET)
    public ResponseEntity<String> getActivationRequestFile(
            @PathVariable String serial) {

        final String licensingBlob =
                m_productKeyService.generateOfflineActivationRequest(serial);

        final HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition",
                "attachment;filename=TableauOfflineActivationRequest.tlq");
        // Content length is the UTF-8 byte count rather than the character count; for example "é"
        // is one character but two bytes.
        headers.setContentLength(licensingBlob.getBytes(StandardCharsets.UTF_8).length);
        headers.setContentType(MediaType.APPLICATION_XML);

        final ResponseEntity<String> response =
                new ResponseEntity<>(licensingBlob, headers, HttpStatus.OK);
        return response;
    }

    // Same as getActivationRequestFile, but for deactivation and with a different attachment name.
    @RequestMapping(value = "offline/deactivationRequest/{serial}", method = RequestMethod.GET)
    public ResponseEntity<String> getDeactivationRequestFile(
            @PathVariable String serial) {

        final String licensingBlob =
                m_productKeyService.generateOfflineDeactivationRequest(serial);

        final HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition",
                "attachment;filename=TableauOfflineDeactivationRequest.tlq");
        headers.setContentLength(licensingBlob.getBytes(StandardCharsets.UTF_8).length);
        headers.setContentType(MediaType.APPLICATION_XML);

        final ResponseEntity<String> response =
                new ResponseEntity<>(licensingBlob, headers, HttpStatus.OK);
        return response;
    }

    // Decodes the uploaded part named "file" as UTF-8, hands it to the service and returns the
    // activation result together with the topology version when the cluster is initialized.
    @RequestMapping(value = "offline/activationRequest", method = RequestMethod.POST)
    public TsmResponse postActivationRequestFile(
            @RequestParam("file") MultipartFile file) {
        final TsmResponse rval = new TsmResponse();
        final String licensingBlob = readMultipartFile(file, Optional.of("UTF-8"));

        s_logger.debug("Received activation request with length {}", licensingBlob.length());
        final OfflineActivationResponseType type =
                m_productKeyService.processOfflineActivationRequest(licensingBlob);
        rval.setOfflineActivationResponse(type);

        if (InitializationStateType.Initialized == m_clusterPropertiesService.getInitializationState()) {
            rval.setTopologyVersion(updatePendingTopologyWithImplicitChanges());
        }

        return rval;
    }

    // Decodes the uploaded part named "file" as UTF-8 and passes it to the service for
    // deactivation; the response carries only the topology version.
    @RequestMapping(value = "offline/deactivationRequest", method = RequestMethod.POST)
    public TsmResponse postDeactivationRequestFile(
            @RequestParam("file") MultipartFile file) {
        final String licensingBlob = readMultipartFile(file, Optional.of("UTF-8"));

        s_logger.debug("Received deactivation request with length {}", licensingBlob.length());
        m_productKeyService.processOfflineDeactivationRequest(licensingBlob);
        final TsmResponse rval = new TsmResponse();

        if (InitializationStateType.Initialized == m_clusterPropertiesService.getInitializationState()) {
            rval.setTopologyVersion(updatePendingTopologyWithImplicitChanges());
        }

        return rval;
    }

    // Takes no request body; the service runs the embedded activation itself, then the topology
    // step follows as in the other activation paths. The declared status is 204.
    @RequestMapping(value = "embeddedActivationRequest", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public TsmResponse postAsrActivationRequest() {
        s_logger.info("Received embedded activation request.");

        m_productKeyService.processASRActivationRequest();
        final TsmResponse rval = new TsmResponse();

        if (InitializationStateType.Initialized == m_clusterPropertiesService.getInitializationState()) {
            rval.setTopologyVersion(updatePendingTopologyWithImplicitChanges());
        }

        s_logger.info("Processed embedded activation request.");
        return rval;
    }

    // Returns the licensing capacities the service reports.
    @RequestMapping(value = "licensingCapacities", method = RequestMethod.GET)
    public TsmResponse getLicensingCapacities() {
        final TsmResponse rval = new TsmResponse();
        rval.setLicensingCapacities(m_productKeyService.getLicensingCapacities());

        return rval;
    }

    // Returns the service's current licensing state, the same value register checks.
    @RequestMapping(value = "licensingState", method = RequestMethod.GET)
    public TsmResponse getLicensingState() {
        final TsmResponse rval = new TsmResponse();
        rval.setLicensingState(m_productKeyService.getLicensingState());

        return rval;
    }

    // Returns the whole-server license as the service reports it.
    @RequestMapping(value = "wholeServerLicense", method = RequestMethod.GET)
    public TsmResponse getWholeServerLicense() {
        final TsmResponse rval = new TsmResponse();
        rval.setWholeServerLicense(m_productKeyService.getWholeServerLicense());

        return rval;
    }

    // Returns the number of days left as the service reports it.
    @RequestMapping(value = "daysLeftForMaintenanceExpiring", method = RequestMethod.GET)
    public TsmResponse getDaysLeftForMaintenanceExpiring() {
        final TsmResponse rval = new TsmResponse();
        rval.setDaysLeftForMaintenanceExpiring(m_productKeyService.getDaysLeftForMaintenanceExpiring());

        return rval;
    }

    // Resolves the charset by name, falling back to UTF-8 when no encoding is given, and decodes
    // the whole upload in one go. A decoder from newDecoder reports malformed input instead of
    // replacing it, so invalid bytes raise CharacterCodingException, which becomes BAD_FILE_UPLOAD
    // with the charset name as a message argument. A read failure becomes BAD_FILE_UPLOAD with the
    // general detail.
    protected String readMultipartFile(MultipartFile file, Optional<String> encoding) {
        String enc = encoding.orElse(StandardCharsets.UTF_8.name());

        if (encoding.isPresent()) {
            enc = encoding.get();
        }

        try {
            byte[] fileBytes = file.getBytes();

            CharsetDecoder decoder = Charset.availableCharsets().get(enc).newDecoder();
            String fileString = decoder.decode(ByteBuffer.wrap(fileBytes)).toString();

            return fileString;
        } catch (CharacterCodingException ex) {
            s_logger.error("Failed to decode multipart file upload as " + enc, ex);
            throw new RestException(RestApiErrorResponseCode.BAD_FILE_UPLOAD,
                    "errors.bad_file_upload.summary", "errors.bad_file_upload.encoding.detail", new Object[] {enc});
        } catch (IOException ex) {
            s_logger.error("Failed to decode multipart file upload to a string", ex);
            throw new RestException(RestApiErrorResponseCode.BAD_FILE_UPLOAD,
                    "errors.bad_file_upload.summary", "errors.bad_file_upload.general.detail");
        }
    }

    // Reads the topology with identifier "0", re-pends it with the false flag and diffs the result
    // against what was read. It returns the converted client object only when the diff is
    // non-empty and null otherwise. Any exception, including an empty Optional on get, is logged
    // and yields null, so a licensing change still succeeds when the topology step fails.
    private TopologyVersionType updatePendingTopologyWithImplicitChanges() {
        TopologyVersionType returnValue = null;
        try {
            // Re-pend the current topology and return it only if that changed anything
            VersionedTopology currentTopo = m_topologyService.getTopology("0").get();
            SetPendingTopologyResult updated = m_topologyService.updatePendingTopology(currentTopo, false);
            Map<String,NodeTopologyDiff> diff = m_topologyDiffHelper.getTopologyDiff(currentTopo, updated.getVersionedTopology());
            if (!diff.isEmpty()) {
                returnValue = TopologyObjectsFactory.convertVersionedTopologyToClientObject("0.5", "0", updated.getVersionedTopology(), null);
            }
        } catch (Exception e) {
            s_logger.error("Unable to update topology for licensing changes", e);
        }
        return returnValue;
    }
}
