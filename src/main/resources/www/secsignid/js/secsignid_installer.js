// Posts the wizard's form to one of its steps (connectiontest, setup) and shows the answer.
function installerPost(step) {
	var body = new URLSearchParams(new FormData(document.getElementById("installer")));
	fetch(step, { method: "POST", body: body })
		.then(function (response) { return response.text(); })
		.then(function (text) { document.getElementById("result").textContent = text; });
}
